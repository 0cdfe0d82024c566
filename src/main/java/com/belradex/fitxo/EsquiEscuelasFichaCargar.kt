/*
 * Asks the store to load one station, discarding any thrown failure.
 */
package com.belradex.fitxo

private suspend fun cargarEstacion(estacion: String) {
    runCatching { EsquiEscuelasAlmacen.cargar(estacion, true) }
}
