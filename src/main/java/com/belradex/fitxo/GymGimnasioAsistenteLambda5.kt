/*
 * Turns eleven captured values into a function that takes a BoxScope, a Composer and an Int, so it
 * can serve as a box's composable content: two JSON objects, four mutable states, two no-argument
 * callbacks, a three-argument callback, a coroutine scope and a flag.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Compiled form of a composable BoxScope content lambda.
class GymGimnasioAsistenteLambda5(
    val `$medidas`: JsonObject,
    val `$medidasPrevias`: JsonObject,
    val `$tema`: MutableState<*>,
    val `$alConocerRojo`: () -> Unit,
    val `$alcance`: CoroutineScope,
    val `$alElegir`: (Any?, Any?, Any?) -> Unit,
    val `$en`: Boolean,
    val `$respuesta`: MutableState<*>,
    val `$respondiendo`: MutableState<*>,
    val `$hablando`: MutableState<*>,
    val `$alCerrar`: () -> Unit
) : kotlin.jvm.functions.Function3<BoxScope, Composer, Int, kotlin.Unit> {
    override fun invoke(box: BoxScope, composer: Composer, changed: Int) {
        // The three call-time arguments are appended after the captured ones, so
        // gymGimnasioAsistenteLambda5 receives fourteen parameters with changed last.
        gymGimnasioAsistenteLambda5(
            `$medidas`, `$medidasPrevias`, `$tema`, `$alConocerRojo`, `$alcance`,
            `$alElegir`, `$en`, `$respuesta`, `$respondiendo`, `$hablando`,
            `$alCerrar`, box, composer, changed
        )
    }
}
