/*
 * Reloads the challenges by calling cargar with the route and the data and failure state holders.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

object AmigosRetosRecarga {
    suspend fun recargarRetos(
        ruta: String,
        datos: MutableState<JsonObject>,
        fallo: MutableState<String>
    ) {
        cargar(ruta, datos, fallo)
    }
}
