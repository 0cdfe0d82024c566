package com.belradex.fitxo

import androidx.compose.runtime.MutableState

/** Envía el voto [nuevo] de una estación y ajusta [votos] con la respuesta. */
internal suspend fun esquiPortadaAlternarVoto(e: EsquiPortadaDatos.EstacionLista, nuevo: Boolean, votos: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean?>, antes: Boolean?, aviso: MutableState<String?>, votando: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean?>) {
    try {
        val r = Red.post("api/movil/esqui/votos", Red.obj("estacion" to e.id, "votar" to nuevo))
        val efectivo = EsquiPortadaLogica.votadaDeRespuesta(r)
        // Overwrite only when the server reports a vote different from the one already set
        // optimistically.
        if (efectivo != null && efectivo != nuevo) votos[e.id] = efectivo
        // Si la respuesta no trae voto, se mantiene el valor ya puesto.
    } catch (_: Exception) {
        votos[e.id] = antes  // revierte al valor anterior
        aviso.value = EsquiEstacionTextos.t("Sin conexión: no se ha guardado")
    }
    // Cleared after success or a caught exception, so the station is no longer pending.
    votando.remove(e.id)
}
