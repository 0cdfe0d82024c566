package com.belradex.fitxo

// Carga los hoteles de la estación en el almacén. Cualquier fallo se ignora.
internal suspend fun precargarHoteles(estacion: String) {
    // runCatching also catches CancellationException, so cancellation does not propagate from
    // here.
    runCatching { EsquiHotelesAlmacen.cargar(estacion, true) }
}
