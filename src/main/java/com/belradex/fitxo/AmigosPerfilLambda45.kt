/*
 * Defers a call to eliminarPerfilPA until it is invoked with no arguments, keeping the profile,
 * scope, flag, strings and five state holders captured at construction.
 */
package com.belradex.fitxo

class AmigosPerfilLambda45(
    val quien: com.belradex.fitxo.PerfilPA?,
    val noSe: String,
    val estado: androidx.compose.runtime.MutableState<*>,
    val alcance: kotlinx.coroutines.CoroutineScope,
    val id: String,
    val estado1: androidx.compose.runtime.MutableState<*>,
    val en: Boolean,
    val estado2: androidx.compose.runtime.MutableState<*>,
    val estado3: androidx.compose.runtime.MutableState<*>,
    val estado4: androidx.compose.runtime.MutableState<*>,
) : kotlin.jvm.functions.Function0<Any?> {
    override fun invoke(): Any? {
        // quien may be null and is forwarded as it is.
        return eliminarPerfilPA(quien, noSe, estado, alcance, id, estado1, en, estado2, estado3, estado4)
    }
}
