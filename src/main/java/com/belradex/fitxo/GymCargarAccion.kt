/*
 * Wraps a single cargar call so that loading the open gym can run as a suspend action, passing the
 * shared stack, data and both error states.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonObject

internal class GymCargarAccion(
    private val gymAbierto: String,
    private val pila: SnapshotStateList<PasoGim>,
    private val d: MutableState<JsonObject?>,
    private val fallo: MutableState<String?>,
    private val falloGym: MutableState<String?>,
) {
    suspend fun run() {
        cargar(gymAbierto, pila, d, fallo, falloGym)
    }
}
