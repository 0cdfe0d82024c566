/*
 * Captures a MuroCompartirE value, a box scope, five states, a coroutine scope, a context and a
 * string. Each invoke forwards them unchanged to gymCompartirLambda23 and returns its result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class GymCompartirLambda23(
    val muro: MuroCompartirE,
    val boxScope: BoxScope,
    val coroutineScope: CoroutineScope,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val context: Context,
    val texto: String,
    val state4: MutableState<*>,
    val state5: MutableState<*>
) : () -> Any {
    override fun invoke(): Any =
        gymCompartirLambda23(muro, boxScope, coroutineScope, state1, state2, state3, context, texto, state4, state5)
}
