/*
 * Submits weights and then a note for one piece of equipment as two separate enviar requests that
 * share the same gym, stack and state holders.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonObject

internal class GymEnviarPesosNota(
    private val id: String,
    private val pieza: JsonObject,
    private val pesos: List<Double>,
    private val nota: String,
    private val gymAbierto: String,
    private val pila: SnapshotStateList<PasoGim>,
    private val d: MutableState<JsonObject?>,
    private val falloGym: MutableState<String?>,
    private val aviso: MutableState<String?>,
    private val fallo: MutableState<String?>,
) {
    suspend fun run() {
        enviar(gymAbierto, pila, d, falloGym, aviso, fallo,
            mapOf("accion" to "pesos", "id" to id, "equipo" to pieza.s("id"), "pesos" to pesos))
        // Runs only after the weights call has returned, and reads the same equipment id from
        // pieza, so both requests refer to the same piece.
        enviar(gymAbierto, pila, d, falloGym, aviso, fallo,
            mapOf("accion" to "nota", "id" to id, "equipo" to pieza.s("id"), "nota" to nota))
    }
}
