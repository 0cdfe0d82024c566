package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/**
 * Manda la acción [nombre] (`accion`) a la API, sin importar si falla, y después
 * sube el contador de vuelta.
 */
internal suspend fun avanzarVuelta(
    nombre: String,
    vuelta: MutableState<Int>,
) {
    runCatching { Red.post("api/movil/pantalla", Red.obj("accion" to nombre, "campos" to JsonObject(emptyMap()))) }
    // Runs even when the post failed, since runCatching swallows it.
    vuelta.value = vuelta.value + 1
}
