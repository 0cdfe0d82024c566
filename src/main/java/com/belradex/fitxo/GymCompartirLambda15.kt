/*
 * Bundles the values one Compose call site needs into a no-argument function object, so they can
 * be passed wherever a () -> Any is expected. Each invoke hands every captured value, in
 * constructor order, to gymCompartirLambda15 and returns that call's result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

class GymCompartirLambda15(
    val columnScope: ColumnScope,
    val fotoState: MutableState<*>,
    val coroutineScope: CoroutineScope,
    val nombreState: MutableState<*>,
    val textoState: MutableState<*>,
    val mensajeState: MutableState<*>,
    val texto: String,
    val context: Context,
    val haptic: HapticFeedback,
    val onConfirm: () -> Any,
    val publico: Boolean,
    val cargandoState: MutableState<*>,
    val errorState: MutableState<*>,
    val visibleState: MutableState<*>,
    val seleccionState: MutableState<*>,
    val contadorState: MutableIntState
) : () -> Any {
    /**
     * Several arguments share the type MutableState<*>, so a swapped pair would still compile;
     * keep this order matched to the callee's parameter list.
     */
    override fun invoke(): Any =
        gymCompartirLambda15(columnScope, fotoState, coroutineScope, nombreState, textoState, mensajeState, texto, context, haptic, onConfirm, publico, cargandoState, errorState, visibleState, seleccionState, contadorState)
}
