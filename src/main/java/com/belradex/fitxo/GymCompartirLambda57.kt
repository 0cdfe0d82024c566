/*
 * Receives a nullable Uri and forwards it with fourteen captured values to gymCompartirLambda57;
 * among them are another function taking and returning Any?, six states and a SnapshotStateList.
 */
package com.belradex.fitxo

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

class GymCompartirLambda57(
    val context: Context,
    val function: (Any?) -> Any?,
    val coroutineScope: CoroutineScope,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val texto: String,
    val publico: Boolean,
    val haptic: HapticFeedback,
    val onConfirm: () -> Any,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val lista: SnapshotStateList<*>
) : Function1<Uri?, Any?> {
    override fun invoke(p1: Uri?): Any? =
        gymCompartirLambda57(context, function, coroutineScope, state1, state2, state3, state4, texto, publico, haptic, onConfirm, state5, state6, lista, p1)
}
