package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

// Small helpers that read and write the state holders of the food screens.
private fun storeJsonObject(state: androidx.compose.runtime.MutableState<JsonObject?>, jsonObject: JsonObject?) { state.value = jsonObject }
/**
 * Reading value inside composition subscribes the caller to later changes.
 */
private fun readFloatState(state: androidx.compose.runtime.State<Float>): Float = state.value
/**
 * Writing floatValue keeps the Float unboxed and triggers recomposition of readers.
 */
private fun setFloatState(state: androidx.compose.runtime.MutableFloatState, value: Float) { state.floatValue = value }
