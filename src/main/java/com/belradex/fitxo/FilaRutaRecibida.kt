/*
 * Renders one received route as a GPS route card in a lazy list; tapping it sets abierta to that
 * route, with no paging logic.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.JsonObject

@Composable
fun LazyItemScope.FilaRutaRecibida(
  index: Int,
  items: List<JsonObject>,
  color: Color,
  en: Boolean,
  abierta: MutableState<JsonObject>,
) {
  val ruta: JsonObject = items[index]
  TarjetaRutaGps(
    ruta,
    color,
    en,
    { abierta.value = ruta },
  )
}
