/*
 * Turns a string into a call to comentarEntradaPA for the captured e, together with the scope,
 * flag, strings and five state holders it was built with.
 */
package com.belradex.fitxo

class AmigosPerfilLambda50(
    val e: com.belradex.fitxo.EntradaMuro,
    val estado: androidx.compose.runtime.MutableState<*>,
    val en: Boolean,
    val estado1: androidx.compose.runtime.MutableState<*>,
    val alcance: kotlinx.coroutines.CoroutineScope,
    val noSe: String,
    val estado2: androidx.compose.runtime.MutableState<*>,
    val id: String,
    val estado3: androidx.compose.runtime.MutableState<*>,
    val estado4: androidx.compose.runtime.MutableState<*>,
) : kotlin.jvm.functions.Function1<String?, Any?> {
    override fun invoke(it: kotlin.String?): Any? {
        // The string, possibly null, goes last.
        return comentarEntradaPA(e, estado, en, estado1, alcance, noSe, estado2, id, estado3, estado4, it)
    }
}
