/*
 * Sends an "activo" request for one gym through enviar, then clears the assistant and calls
 * nav.atras(), sharing its state holders with the other gym actions.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonObject

internal class GymActivarAccion(
    private val gymId: String,
    private val nav: Navegador,
    private val d: MutableState<JsonObject?>,
    private val gymAbierto: String,
    private val pila: SnapshotStateList<PasoGim>,
    private val falloGym: MutableState<String?>,
    private val aviso: MutableState<String?>,
    private val fallo: MutableState<String?>,
    private val asistente: MutableState<Pair<String, Int>?>,
) {
    suspend fun run() {
        // Only activates the gym when it is the one loaded and still inactive
        val gym = d.value?.o("gym")
        // If d holds no data or no gym, the safe call gives null and the id comparison fails, so
        // nothing is sent.
        if (gym?.s("id") == gymId && !gym.b("activo")) {
            enviar(gymAbierto, pila, d, falloGym, aviso, fallo, mapOf("accion" to "activo", "id" to gymId))
        }
        asistente.value = null
        nav.atras()
    }
}
