package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Envía una acción al servidor y aplica su respuesta: muestra el error, abre la pantalla
 * devuelta (o la indicada en `luego`) o recarga la vista y avisa con `ok`.
 */
internal suspend fun enviarAccion(
    acc: JsonObject, nav: Navegador, recargar: () -> Unit,
    ok: String?, extra: Map<String, String>, aviso: MutableState<String?>,
) {
    try {
        val campos = buildJsonObject {
            o(acc, "campos")?.forEach { (k, v) -> put(k, v) }
            extra.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
        }
        val r = Red.post("api/movil/pantalla", Red.obj(
            "accion" to (s(acc, "nombre") ?: ""), "campos" to campos))
        s(r, "error")?.let { aviso.value = it; return }

        val abrir = s(r, "abrir")
            ?: (acc["luego"] as? JsonObject)?.let { s(it, "abrir") }
        if (abrir != null) { nav.abrir(abrir); return }

        recargar()
        ok?.let { aviso.value = it }
    } catch (e: Exception) { aviso.value = e.message }
}
