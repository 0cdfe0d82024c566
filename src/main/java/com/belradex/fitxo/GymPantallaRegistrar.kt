/*
 * Posts a "registrar" request for a template on a date. It stores the whole response in datos, or
 * the exception message in fallo, with ocupado raised during the call.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** Registra la sesión de la plantilla en la fecha dada. */
internal suspend fun registrarPantalla(plantilla: String, fecha: String, ocupado: MutableState<Boolean>, datos: MutableState<JsonObject?>, fallo: MutableState<String?>) {
    ocupado.value = true
    try {
        // If the request throws, datos keeps its previous value.
        datos.value = Red.post(
            "api/movil/pantalla-entrenar",
            Red.obj("accion" to "registrar", "templateId" to plantilla, "fecha" to fecha)
        )
    } catch (e: Exception) { fallo.value = e.message }
    ocupado.value = false
}
