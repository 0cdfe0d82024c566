package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/**
 * Envía una medida (`kind`, `valor`) a la API y guarda la respuesta en [d], limpiando [fallo].
 * Si falla, deja en [fallo] el mensaje del error.
 */
internal suspend fun enviarMedida(
    kind: String,
    valor: Double,
    d: MutableState<JsonObject?>,
    fallo: MutableState<String?>,
) {
    try {
        val r =
            Red.post(
                "api/movil/pantalla-progreso",
                Red.obj("accion" to "medida", "kind" to kind, "valor" to valor),
            )
        // Runs only after a successful response; on failure d keeps its previous value.
        d.value = r
        fallo.value = null
    } catch (e: Exception) {
        // A null message leaves fallo null, as if nothing failed.
        fallo.value = e.message
    }
}
