/*
 * Holds seven captured values, four of them mutable states, as a no-argument function object; each
 * invocation passes them to gymGimnasioAsistenteLambda4 and returns nothing.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class GymGimnasioAsistenteLambda4(
    val `$respondiendo`: MutableState<*>,
    val `$alcance`: CoroutineScope,
    val `$alElegir`: (Any?, Any?, Any?) -> Unit,
    val `$en`: Boolean,
    val `$hablando`: MutableState<*>,
    val `$respuesta`: MutableState<*>,
    val `$alCerrar`: () -> Unit
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        // The order matches the constructor, with the close callback last.
        gymGimnasioAsistenteLambda4(
            `$respondiendo`,
            `$alcance`,
            `$alElegir`,
            `$en`,
            `$hablando`,
            `$respuesta`,
            `$alCerrar`
        )
    }
}
