/*
 * Closes over a MuroCompartirE value, two strings, four states, a context, a haptic handle and a
 * coroutine scope, and forwards them on invoke to gymCompartirLambda62.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

class GymCompartirLambda62(
    val muro: MuroCompartirE,
    val texto: String,
    val state1: MutableState<*>,
    val texto2: String,
    val context: Context,
    val haptic: HapticFeedback,
    val coroutineScope: CoroutineScope,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>
) : () -> Any {
    override fun invoke(): Any =
        gymCompartirLambda62(muro, texto, state1, texto2, context, haptic, coroutineScope, state2, state3, state4)
}
