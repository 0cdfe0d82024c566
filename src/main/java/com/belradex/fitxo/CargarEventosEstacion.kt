package com.belradex.fitxo

/**
 * Any failure from loading is discarded, and runCatching also swallows coroutine cancellation.
 */
internal suspend fun cargarEventosEstacion(estacion: String) {
    runCatching { EsquiEventosAlmacen.cargar(estacion, true) }
}
