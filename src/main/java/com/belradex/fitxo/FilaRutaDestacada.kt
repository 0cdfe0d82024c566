/*
 * Renders one featured route card in a lazy list and loads more rows as the list end is reached.
 * Tapping the card stores its route in abierta. Only the row whose route equals the last element
 * of rutas, with hayMas true and cargando false, launches correrRutasCargar, passing the shared
 * filter and result states through unchanged.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.JsonObject

@Composable
fun LazyItemScope.FilaRutaDestacada(
  index: Int,
  items: List<JsonObject>,
  color: Color,
  en: Boolean,
  rutas: SnapshotStateList<JsonObject>,
  abierta: MutableState<JsonObject>,
  hayMas: MutableState<Boolean>,
  cargando: MutableState<Boolean>,
  pagina: MutableState<Int>,
  donde: MutableState<DondeRutas>,
  distancia: MutableState<String>,
  tipoRuta: MutableState<String>,
  deporte: MutableState<String>,
  recibidas: MutableState<List<JsonObject>>,
  ciudades: MutableState<List<JsonObject>>,
  fallo: MutableState<String?>,
  cargada: MutableState<Boolean>,
) {
  val ruta: JsonObject = items[index]
  TarjetaRutaGps(
    ruta,
    color,
    en,
    { abierta.value = ruta },
  )
  // Reaching the last card loads the next page while more are available
  if (ruta == rutas.lastOrNull() && hayMas.value && !cargando.value) {
    // Keying on rutas.size keeps the running effect across recompositions until the list grows.
    LaunchedEffect(rutas.size) f@ {
      // With pagina at 2, the request is for page 3.
      val siguiente: Int = pagina.value + 1
      correrRutasCargar(
        rutas,
        cargando,
        donde,
        distancia,
        tipoRuta,
        deporte,
        recibidas,
        pagina,
        hayMas,
        ciudades,
        fallo,
        cargada,
        siguiente,
      )
    }
  }
}
