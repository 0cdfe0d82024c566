/*
 * Deletes a saved recipe by posting its id to the server, then reloads the food data into d.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

suspend fun comidaAnadirBorrarReceta(
    r: JsonObject,
    fallo: MutableState<String?>,
    d: MutableState<JsonObject?>,
    datosPrueba: JsonObject?
) {
    comidaPost(fallo, Red.obj("accion" to "borrarReceta", "favId" to s(r, "id")))
    comidaRecargar(d, datosPrueba, fallo)
}
