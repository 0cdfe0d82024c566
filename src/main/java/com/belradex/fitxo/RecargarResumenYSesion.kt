package com.belradex.fitxo

/** Carga el resumen y después vuelve a cargar la sesión. */
internal suspend fun recargarResumenYSesion(sesionId: String, st: EstadoSesion) {
    // The summary loads first; the session reload starts only after it returns.
    sesionPantallaCargarResumen(sesionId, st)
    cargar(sesionId, st)
}
