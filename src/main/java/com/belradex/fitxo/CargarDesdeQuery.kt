/*
 * Loads data through cargar using the query's fecha and slot, and passes a missing key on as null.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal suspend fun cargarDesdeQuery(
    q: Map<String, String>,
    datosPrueba: JsonObject?,
    d: MutableState<JsonObject?>,
    fallo: MutableState<String?>
) {
    cargar(datosPrueba, d, fallo, q["fecha"], q["slot"])
}
