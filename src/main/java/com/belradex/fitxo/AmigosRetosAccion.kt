/*
 * Posts a challenge action with its id to the screen endpoint. A returned error becomes the
 * notice, and a returned target is opened. The challenges are then reloaded and the busy flag
 * cleared.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.cancellation.CancellationException

object AmigosRetosAccion {
    suspend fun ejecutarAccionReto(
        accion: String,
        id: String,
        nav: Navegador,
        aviso: MutableState<String?>,
        ruta: String,
        datos: MutableState<JsonObject>,
        fallo: MutableState<String>,
        ocupado: MutableState<Boolean>
    ) {
        try {
            val respuesta = Red.post(
                "api/movil/pantalla",
                Red.obj("accion" to accion, "campos" to Red.obj("id" to id))
            )
            respuesta.s("error")?.let { error ->
                aviso.value = error
            }
            respuesta.s("abrir")?.let { abrir ->
                nav.abrir(abrir)
            }
        } catch (e: CancellationException) {
            ocupado.value = false
            throw e
        } catch (e: Exception) {
            // Any other failure only sets the notice, and the reload still runs.
            aviso.value = e.message
        }
        cargar(ruta, datos, fallo)
        ocupado.value = false
    }
}
