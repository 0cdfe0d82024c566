package com.belradex.fitxo

/**
 * Any failure from loading is discarded, and runCatching also swallows coroutine cancellation.
 */
private suspend fun cargarEventosEstacion(estacion: String) {
    runCatching { EsquiEventosAlmacen.cargar(estacion, true) }
}
