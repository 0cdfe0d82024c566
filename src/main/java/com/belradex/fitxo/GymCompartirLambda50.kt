/*
 * Turns a captured coroutine scope, context, eight states, string, haptic handle, confirm callback
 * and flag into a one-argument function that receives a nullable Uri.
 */
package com.belradex.fitxo

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

class GymCompartirLambda50(
    val coroutineScope: CoroutineScope,
    val context: Context,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val texto: String,
    val haptic: HapticFeedback,
    val onConfirm: () -> Any,
    val publico: Boolean,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>
) : Function1<Uri?, Any?> {
    /**
     * The Uri, null included, is passed unchecked as the last argument to gymCompartirLambda50,
     * and its nullable result is returned as is.
     */
    override fun invoke(p1: Uri?): Any? =
        gymCompartirLambda50(coroutineScope, context, state1, state2, state3, state4, texto, haptic, onConfirm, publico, state5, state6, state7, state8, p1)
}
