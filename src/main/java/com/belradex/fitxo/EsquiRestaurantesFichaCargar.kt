package com.belradex.fitxo

import kotlin.coroutines.cancellation.CancellationException

// Recarga el almacén de la estación; los errores se descartan.
internal suspend fun esquiRestaurantesFichaCargar(estacion: String) {
  // runCatching also catches CancellationException, so it is rethrown to let cancellation
  // propagate from here.
  runCatching { EsquiRestaurantesAlmacen.cargar(estacion, true) }
    .onFailure { if (it is CancellationException) throw it }
}
