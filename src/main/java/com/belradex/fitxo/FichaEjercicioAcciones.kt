package com.belradex.fitxo

import android.content.Context
import android.widget.Toast
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Ejecuta una acción de la ficha enviando sus campos junto con los extra; después abre la ruta
 * devuelta (o la de «luego») o, si no hay ninguna, recarga.
 */
suspend fun ejecutarAccionFE(
    acc: JsonObject, ok: String?, c: Context, nav: Navegador,
    recargar: () -> Unit, error: (String) -> Unit,
    extra: Map<String, String>,
) {
    try {
        val campos = buildJsonObject {
            acc.o("campos")?.forEach { (k, v) -> put(k, v) }
            // Added after the action's own fields, so an extra key overrides a field with the same
            // name.
            extra.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
        }
        val resp = Red.post(
            "api/movil/pantalla",
            Red.obj("accion" to (acc.s("nombre") ?: ""), "campos" to campos)
        )
        // The server's route takes precedence; the action's «luego» route is only a fallback.
        val abrir = resp.s("abrir")
            ?: (acc["luego"] as? JsonObject)?.s("abrir")
        // Shown only after the post succeeds; any failure goes to error instead.
        if (ok != null) Toast.makeText(c, ok, Toast.LENGTH_SHORT).show()
        if (abrir != null) nav.abrir(abrir) else recargar()
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) { error(e.message ?: "Error") }
}
