/*
 * Builds a one-argument function over a Boolean from captured values that include seven states, a
 * SnapshotStateList, a coroutine scope, a context, a string, a flag, a haptic handle and a confirm
 * callback.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

class GymCompartirLambda56(
    val state0: MutableState<*>,
    val coroutineScope: CoroutineScope,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val context: Context,
    val texto: String,
    val publico: Boolean,
    val haptic: HapticFeedback,
    val onConfirm: () -> Any,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val lista: SnapshotStateList<*>
) : Function1<Boolean, Any?> {
    /**
     * The Boolean received at call time goes last, after the fourteen captured values, into
     * gymCompartirLambda56.
     */
    override fun invoke(p1: Boolean): Any? =
        gymCompartirLambda56(state0, coroutineScope, state1, state2, state3, state4, context, texto, publico, haptic, onConfirm, state5, state6, lista, p1)
}
