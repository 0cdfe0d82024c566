package com.belradex.fitxo

/** Marca «ahora no» en CompartirRed para la sesión. */
internal suspend fun marcarAhoraNo(sesionId: String) {
    // Only this sesionId is marked; no screen state is touched here.
    CompartirRed.ahoraNo(sesionId)
}
