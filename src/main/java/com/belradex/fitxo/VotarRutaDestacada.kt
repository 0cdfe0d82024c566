package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

// votar 🔼/🔽: enviamos el id de la ruta que se muestra y refrescamos solo los datos del voto
// con lo que devuelve la API.
suspend fun votarRutaDestacada(nuevo: Int, state: MutableState<JsonObject>, votada: (JsonObject) -> Unit) {
    // Any failure returns silently, leaving state untouched and votada uncalled.
    val id = state.value.s("id")
    val respuesta = runCatching {
        Red.obj(
            "accion" to "votar",
            "ruta" to id,
            "voto" to nuevo,
        ).let { Red.post("api/movil/rutas-destacadas", it) }
    }.getOrNull() ?: return
    if (state.value.s("id") != id) return
    // Only these vote fields are taken from the reply; every other key keeps its current value.
    val incluido = setOf("arriba", "abajo", "mio", "abierta")
    val fusionada = state.value.toMutableMap()
    respuesta.forEach { (k, v) -> if (k in incluido) fusionada[k] = v }
    state.value = JsonObject(fusionada)
    votada(state.value)
}
