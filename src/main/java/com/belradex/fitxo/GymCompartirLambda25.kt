/*
 * Adapts nine captured values into a three-argument function taking a ColumnScope, a Composer and
 * an Int, the shape Compose uses for column content lambdas.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

class GymCompartirLambda25(
    val muro: MuroCompartirE,
    val texto: String,
    val context: Context,
    val haptic: HapticFeedback,
    val state1: MutableState<*>,
    val coroutineScope: CoroutineScope,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>
) : Function3<ColumnScope, Composer, Int, Any> {
    /**
     * The three call arguments go after the nine captured values when gymCompartirLambda25 is
     * called, and its result is returned unchanged.
     */
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int): Any =
        gymCompartirLambda25(muro, texto, context, haptic, state1, coroutineScope, state2, state3, state4, p1, p2, p3)
}
