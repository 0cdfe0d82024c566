/*
 * Waits briefly, then posts the query as a "buscar" action and forwards any "resultados" list it
 * gets back to the caller.
 */
package com.belradex.fitxo

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

internal suspend fun campoBuscarBusqueda(
  buscando: (Boolean) -> Unit,
  texto: String,
  resultados: (List<JsonObject>) -> Unit,
) {
  // Short pause before sending the search request.
  delay(350L)
  runCatching { Red.post("api/movil/anadir", Red.obj("accion" to "buscar",
      "q" to texto)) }.getOrNull()?.let {
      resultados(it.objs("resultados")) }
  // Also runs when the request fails, since runCatching swallows the error.
  buscando(false)
}
