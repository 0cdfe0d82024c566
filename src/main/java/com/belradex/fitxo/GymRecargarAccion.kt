/*
 * Reloads the open gym by calling cargar with the same arguments as GymCargarAccion, so both
 * actions start an identical load into the shared state.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonObject

internal class GymRecargarAccion(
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
