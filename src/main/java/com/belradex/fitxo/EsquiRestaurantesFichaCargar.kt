package com.belradex.fitxo

// Recarga el almacén de la estación; los errores se descartan.
internal suspend fun esquiRestaurantesFichaCargar(estacion: String) {
  // runCatching also catches CancellationException, so cancellation is swallowed here too.
  runCatching { EsquiRestaurantesAlmacen.cargar(estacion, true) }
}
