package com.belradex.fitxo

/** Vuelve a cargar la sesión. */
internal suspend fun sesionPantallaAccion7(sesionId: String, st: EstadoSesion) {
    // Only delegates, passing the same st to sesionPantallaCargar.
    cargar(sesionId, st)
}
