package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal suspend fun comidaCargar(
    ruta: JsonObject?, comida: MutableState<JsonObject?>, error: MutableState<String?>,
    fecha: String?, slot: String?
) {
    // Nothing loads while a route object is present.
    if (ruta != null) return
    val params = listOfNotNull(fecha?.let { "fecha=$it" }, slot?.let { "slot=$it" })
    try {
        // Both values give "?fecha=A&slot=B"; none leaves the bare path.
        comida.value = Red.get("api/movil/anadir" + if (params.isEmpty()) "" else "?" + params.joinToString("&"))
        error.value = null
    } catch (e: Exception) {
        // A failed reload keeps the meal already shown. The error is only surfaced when nothing
        // has loaded yet.
        if (comida.value == null) error.value = e.message
    }
}

internal suspend fun comidaRecargar(
    comida: MutableState<JsonObject?>, ruta: JsonObject?, error: MutableState<String?>
) {
    val c = comida.value ?: return
    comidaCargar(ruta, comida, error, c.s("fecha"), c.s("slot"))
}

/** POST JSON; null si error (ya vuelca el mensaje), en otro caso la respuesta. */
internal suspend fun comidaPost(error: MutableState<String?>, body: JsonObject): JsonObject? =
    try {
        val r = Red.post("api/movil/anadir", body)
        // A response carrying "error" still returns non-null, so callers must check the error
        // state as well.
        r.s("error")?.let { error.value = it }
        r
    } catch (e: Exception) { error.value = e.message; null }

/** Navega a Comida con la fecha que corresponda (o ninguna si es hoy). */
fun comidaHecho(navegador: Navegador, comida: MutableState<JsonObject?>, fecha: String?) {
    // Null means today: a date equal to the server's "hoy" is dropped.
    ComidaEstado.fecha = fecha.takeIf { it != null && it != comida.value?.s("hoy") }
    ComidaEstado.vista = "comida"
    navegador.abrir("/comida")
}

/** Trabajo con spinner: marca [hacer], sube [ocupado], ejecuta y baja al acabar. */
private fun comidaOcupar(
    scope: CoroutineScope, hacer: MutableState<String?>,
    ocupado: MutableState<Boolean>, etiqueta: String, bloque: suspend () -> Unit
) {
    scope.launch {
        hacer.value = etiqueta; ocupado.value = true
        // The finally clears the spinner even if the block throws; the label stays set.
        try { bloque() } finally { ocupado.value = false }
    }
}
