package com.belradex.fitxo

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Elección por sesión (sesión → tramos). */
object OcultarRutaRecuerdoPA {
    val elegidas: SnapshotStateMap<String, OcultarRutaPA> = mutableStateMapOf<String, OcultarRutaPA>()
    private val turno = HashMap<String, Int>()
    /**
     * SupervisorJob stops one failed launch from cancelling later ones, and the rollback runs on
     * Main.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Lo elegido para una sesión: lo guardado para esa o, si no, `servidor`. */
    fun de(sesionId: String, servidor: OcultarRutaPA?): OcultarRutaPA? =
        OcultarRutaRecuerdoPA.elegidas[sesionId] ?: servidor

    /** Guarda al momento y persiste; si el servidor lo rechaza o falla, vuelve a `antes`
     *  y llama a `volver`. El turno: la respuesta tardía de un toque anterior no pisa al nuevo. */
    fun poner(sesionId: String, o: OcultarRutaPA, antes: OcultarRutaPA, volver: (OcultarRutaPA) -> Unit = {}) {
        // With an empty id nothing is stored or sent.
        if (sesionId.isEmpty()) return
        val i = (turno[sesionId] ?: 0) + 1
        turno[sesionId] = i
        elegidas[sesionId] = o
        alcance.launch {
            // A thrown exception counts as a failure, just like a missing or false ok.
            val ok = runCatching {
                val cuerpo = Red.obj("sesionId" to sesionId, "salida" to o.salida, "llegada" to o.llegada)
                val j = Red.post("api/movil/ocultar-ruta", cuerpo)
                b(j, "ok")
            }.getOrDefault(false)
            // Only the latest toque rolls back. An older reply that fails after a newer toque is
            // ignored.
            if (!ok && turno[sesionId] == i) {
                elegidas[sesionId] = antes
                volver(antes)
            }
        }
    }
}
