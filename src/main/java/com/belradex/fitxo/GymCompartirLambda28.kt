/*
 * Has the same fields as GymCompartirLambda27 but routes to gymCompartirLambda28; invoking it
 * passes the seven captured values in constructor order and returns that function's result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

class GymCompartirLambda28(
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val haptic: HapticFeedback,
    val coroutineScope: CoroutineScope,
    val context: Context,
    val texto: String,
    val state3: MutableState<*>
) : () -> Any {
    override fun invoke(): Any =
        gymCompartirLambda28(state1, state2, haptic, coroutineScope, context, texto, state3)
}
