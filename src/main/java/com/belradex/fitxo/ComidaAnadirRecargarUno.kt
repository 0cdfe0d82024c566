/*
 * Reloads the food data into d through comidaRecargar, passing the test data and error state
 * unchanged.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

suspend fun comidaAnadirRecargarUno(
    d: MutableState<JsonObject?>,
    datosPrueba: JsonObject?,
    fallo: MutableState<String?>
) {
    comidaRecargar(d, datosPrueba, fallo)
}
