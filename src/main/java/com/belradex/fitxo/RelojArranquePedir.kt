package com.belradex.fitxo

import android.content.Context
import com.belradex.fitxo.RelojArranque.Estado
import com.belradex.fitxo.RelojArranque.Respuesta
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * El cuerpo de un pedido de arranque: pedir al nodo del reloj, esperar la respuesta (tope de
 * 10 s) y volcarla al estado. Si el reloj no empieza, [enMovil] sigue el arranque en el móvil.
 */
class RelojArranquePedir(
    private val id: String,
    private val app: Context,
    private val tipo: String,
    private val en: Boolean,
    private val enMovil: () -> Unit,
    private val sesion: JsonObject
) {
    suspend fun ejecutar() {
        // A missing node, a timeout and any thrown error all end up as null, which is later read
        // as no answer.
        val crudo = try {
            val nodo = RelojArranque.nodo(app)
            if (nodo == null) null
            else withTimeoutOrNull(10_000L) { solicitarSalidaReloj(app, nodo, sesion) }
        } catch (t: Throwable) {
            null
        }
        // The state is read only after the wait, because another request or a cancel may have
        // replaced Estado.Esperando during those up to 10 s.
        if (!(RelojArranque.estado.value is Estado.Esperando &&
                (RelojArranque.estado.value as Estado.Esperando).id == id)
        ) {
            // Ya no se espera este pedido: si el reloj llegó a empezar, se anula.
            if (RelojArranque.leer(parsear(crudo)) is Respuesta.Empieza) RelojArranque.anular(app, id)
            return
        }
        when (val resp = RelojArranque.leer(parsear(crudo))) {
            is Respuesta.Empieza -> {
                RelojArranque.estado.value = Estado.EnReloj(id, tipo)
            }
            is Respuesta.No -> {
                RelojArranque.estado.value = Estado.Nada
                RelojArranque.aviso.value = RelojArranque.avisoDe(resp.motivo, en)
                RelojArranque.dejar(id)
                enMovil()
            }
            // No readable answer does not prove the watch stayed idle, so the start is cancelled
            // there before falling back to the phone.
            null -> {
                RelojArranque.estado.value = Estado.Nada
                RelojArranque.aviso.value = RelojArranque.avisoDe(null, en)
                RelojArranque.anular(app, id)
                RelojArranque.dejar(id)
                enMovil()
            }
        }
    }

    /** null en silencio: un cuerpo raro se queda sin respuesta, que es un fallo, no un motivo. */
    private fun parsear(bytes: ByteArray?): JsonObject? =
        runCatching { Red.json.parseToJsonElement(String(bytes!!, Charsets.UTF_8)).jsonObject }.getOrNull()
}
