/*
 * Asks the server for a meal proposal from text. If the reply has a "local" object, IAMovil reads
 * it on the phone, and a second request replaces the first reply.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

suspend fun proponerTexto(
    t: String, fallo: MutableState<String?>, c: Context,
    haciendo: MutableState<String?>, propuesta: MutableState<JsonObject?>
) {
    var resp = comidaPost(fallo, Red.obj("accion" to "proponerTexto", "texto" to t))
        ?: return
    /* Si el servidor devuelve "local", la lectura la hace IAMovil en el móvil
       y se manda su respuesta al servidor. */
    resp.o("local")?.let { local ->
        haciendo.value = TextosIAMovil.leyendo(Idioma.en(c))
        try {
            val escrito = IAMovil.comida(local, Idioma.en(c))
            resp = comidaPost(
                fallo,
                Red.obj("accion" to "proponerTextoLocal", "texto" to t, "respuesta" to escrito)
            ) ?: return
        } catch (e: CancellationException) {
            // Rethrown so cancelling stops the coroutine instead of showing as an error.
            throw e
        } catch (e: Exception) { fallo.value = e.message ?: tx(c, "No se ha podido"); return }
    }
    // resp is the last reply received, from either the first or the second request.
    propuesta.value = resp.o("propuesta")
    fallo.value = null
}
