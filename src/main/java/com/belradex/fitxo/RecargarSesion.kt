package com.belradex.fitxo

// recarga el estado de la sesión
suspend fun recargarSesion(id: String, st: EstadoSesion) {
    // unlike CargaSesionCollector, this reloads without checking ocupado.
    cargar(id, st)
}
