/*
 * Packs six captured values into a no-argument function object whose every call forwards them to
 * gymGimnasioAsistenteLambda15.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class GymGimnasioAsistenteLambda15(
    val `$elegido`: MutableState<*>,
    val `$alcance`: CoroutineScope,
    val `$juicioDe`: MutableState<*>,
    val `$alElegir`: (Any?, Any?, Any?) -> Unit,
    val `$en`: Boolean,
    val `$casado`: MutableState<*>
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        // Arguments go through in constructor order, and nothing is returned.
        gymGimnasioAsistenteLambda15(
            `$elegido`, `$alcance`, `$juicioDe`, `$alElegir`, `$en`, `$casado`
        )
    }
}
