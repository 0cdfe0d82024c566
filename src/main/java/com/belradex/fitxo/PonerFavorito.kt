/*
 * Sends a favorito request for food a with poner set to false, then reloads the data through
 * comidaRecargar.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal suspend fun ponerFavorito(
    a: JsonObject,
    fallo: MutableState<String?>,
    d: MutableState<JsonObject?>,
    datosPrueba: JsonObject?
) {
    comidaPost(
        fallo,
        Red.obj(
            "accion" to "favorito",
            "foodId" to a.s("id"),
            "poner" to false,
        )
    )
    // The reload runs even when the post returns null.
    comidaRecargar(d, datosPrueba, fallo)
}
