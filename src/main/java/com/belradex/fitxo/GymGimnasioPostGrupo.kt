package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Envía los ejercicios marcados de un grupo y guarda la respuesta en [d]; devuelve si tuvo éxito. */
internal suspend fun postGymGrupo(
    gymId: String,
    d: MutableState<JsonObject?>,
    grupo: String,
    marcados: List<String>,
): Boolean = try {
    val nuevo = Red.post(
        "api/movil/gimnasio",
        Red.obj(
            "accion" to "grupo",
            "id" to gymId,
            "grupo" to grupo,
            "marcados" to JsonArray(marcados.map { JsonPrimitive(it) }),
        ),
    )
    // This is assigned only after the post returns, so a failure leaves the previous d untouched.
    d.value = nuevo
    true
} catch (_: Exception) {
    // Any Exception from the request yields false instead of propagating.
    false
}
