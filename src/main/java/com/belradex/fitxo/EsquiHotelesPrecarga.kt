package com.belradex.fitxo

import kotlin.coroutines.cancellation.CancellationException

// Carga los hoteles de la estación en el almacén. Cualquier fallo se ignora.
internal suspend fun precargarHoteles(estacion: String) {
    // runCatching also catches CancellationException, so it is rethrown to let cancellation
    // propagate from here.
    runCatching { EsquiHotelesAlmacen.cargar(estacion, true) }
        .onFailure { if (it is CancellationException) throw it }
}
