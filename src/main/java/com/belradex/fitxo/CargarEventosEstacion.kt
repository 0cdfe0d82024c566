package com.belradex.fitxo

import kotlin.coroutines.cancellation.CancellationException

/**
 * Any failure from loading is discarded; coroutine cancellation, which runCatching also catches,
 * is rethrown.
 */
internal suspend fun cargarEventosEstacion(estacion: String) {
    runCatching { EsquiEventosAlmacen.cargar(estacion, true) }
        .onFailure { if (it is CancellationException) throw it }
}
