/*
 * Wraps a ComidaFotos.Foto together with a coroutine scope, eight states, a string, a context, a
 * haptic handle, a confirm callback and a boolean flag into a no-argument function object.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

class GymCompartirLambda32(
    val foto: ComidaFotos.Foto,
    val coroutineScope: CoroutineScope,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val texto: String,
    val context: Context,
    val haptic: HapticFeedback,
    val onConfirm: () -> Any,
    val publico: Boolean,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>
) : () -> Any {
    /**
     * Each call forwards all fifteen captured values to gymCompartirLambda32 in declaration order;
     * onConfirm is only passed along, never called here.
     */
    override fun invoke(): Any =
        gymCompartirLambda32(foto, coroutineScope, state1, state2, state3, state4, texto, context, haptic, onConfirm, publico, state5, state6, state7, state8)
}
