/*
 * Holds three states, a haptic feedback handle, a coroutine scope, a context and a string, and
 * forwards them in this order to gymCompartirLambda27 each time the object is invoked.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

class GymCompartirLambda27(
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val haptic: HapticFeedback,
    val coroutineScope: CoroutineScope,
    val context: Context,
    val texto: String,
    val state3: MutableState<*>
) : () -> Any {
    override fun invoke(): Any =
        gymCompartirLambda27(state1, state2, haptic, coroutineScope, context, texto, state3)
}
