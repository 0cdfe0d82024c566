package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Envía a la API si cada deporte de [lista] está activo y, si responde,
 * guarda en [modos] la respuesta; si falla, [modos] queda como estaba.
 */
internal suspend fun cargarModos(
    lista: List<JsonObject>,
    modos: MutableState<JsonObject?>,
) {
    // Any throwable from building the body or posting is caught, leaving modos untouched.
    runCatching {
        val deportes =
            lista.map { d ->
                Red.obj(
                    "id" to d.s("id"),
                    "activo" to d.b("activo"),
                )
            }
        // The response becomes the block's value, which onSuccess stores.
        Red.post("api/movil/modos", Red.obj("deportes" to JsonArray(deportes)))
    }.onSuccess { modos.value = it }
}
