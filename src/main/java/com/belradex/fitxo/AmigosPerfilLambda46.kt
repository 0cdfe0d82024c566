/*
 * Defers activarPerfilPA to a no-argument call, forwarding the nullable profile, scope, flag,
 * strings and four state holders in the callee's order.
 */
package com.belradex.fitxo

class AmigosPerfilLambda46(
    val quien: com.belradex.fitxo.PerfilPA?,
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
        // The holders are references, so the callee sees their current values.
        return activarPerfilPA(quien, noSe, alcance, id, estado, en, estado1, estado2, estado3)
    }
}
