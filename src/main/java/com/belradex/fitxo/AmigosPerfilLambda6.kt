/*
 * Wraps reenviarVerificarPA as a no-argument function over the captured strings, scope, flag and
 * four state holders, so a caller can trigger it without supplying any of them.
 */
package com.belradex.fitxo

class AmigosPerfilLambda6(
    val noSe: String,
    val alcance: kotlinx.coroutines.CoroutineScope,
    val id: String,
    val estado: androidx.compose.runtime.MutableState<*>,
    val en: Boolean,
    val estado1: androidx.compose.runtime.MutableState<*>,
    val estado2: androidx.compose.runtime.MutableState<*>,
    val estado3: androidx.compose.runtime.MutableState<*>,
) : kotlin.jvm.functions.Function0<Any?> {
    override fun invoke(): Any? {
        return reenviarVerificarPA(noSe, alcance, id, estado, en, estado1, estado2, estado3)
    }
}
