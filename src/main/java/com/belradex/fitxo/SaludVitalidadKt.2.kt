package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Small state accessors: one reads a float state, and two write integer and text states.
private fun valorBateria(state: State<Float>): Float = state.value

/**
 * Null is stored as given, so readers of this state must handle an empty value.
 */
private fun asignarEntero(state: MutableState<Int?>, value: Int?) { state.value = value }

private fun asignarTexto(state: MutableState<String>, value: String) { state.value = value }
