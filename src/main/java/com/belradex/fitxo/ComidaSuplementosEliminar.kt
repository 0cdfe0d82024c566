/*
 * Sends an eliminar action with the id read from a through comidaSuplementosMandar, passing d
 * along.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** Elimina un suplemento guardado. */
suspend fun eliminarSuplemento(a: JsonObject, d: MutableState<JsonObject?>, fallo: MutableState<String?>) {
    val msg = comidaSuplementosMandar(d, Red.obj("accion" to "eliminar", "id" to a.s("id")))
    // A null result clears any earlier error.
    fallo.value = msg
}
