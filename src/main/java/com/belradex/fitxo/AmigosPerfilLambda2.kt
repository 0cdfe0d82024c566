/*
 * Wraps a call to ejecutarPruebaLocal as a one-argument function, holding the scope, four state
 * holders, en and noSe until a string arrives.
 */
package com.belradex.fitxo

class AmigosPerfilLambda2(
    val alcance: kotlinx.coroutines.CoroutineScope,
    val estado: androidx.compose.runtime.MutableState<*>,
    val en: Boolean,
    val estado1: androidx.compose.runtime.MutableState<*>,
    val noSe: String,
    val estado2: androidx.compose.runtime.MutableState<*>,
    val estado3: androidx.compose.runtime.MutableState<*>,
) : kotlin.jvm.functions.Function1<String?, Any?> {
    override fun invoke(it: kotlin.String?): Any? {
        // The string is passed through unchanged, null included.
        return ejecutarPruebaLocal(alcance, estado, en, estado1, noSe, estado2, estado3, it)
    }
}
