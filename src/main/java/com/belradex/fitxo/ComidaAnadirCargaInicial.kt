/*
 * Runs the initial load by calling comidaCargar, with f and s moved to the end of its argument
 * list.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal suspend fun comidaAnadirCargaInicial(
  f: String,
  s: String,
  datosPrueba: JsonObject?,
  datos: MutableState<JsonObject?>,
  fallo: MutableState<String?>,
) {
  comidaCargar(datosPrueba, datos, fallo, f, s)
}
