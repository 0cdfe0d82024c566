/*
 * Posts one 250 ml glass of water for the date in x, then reports the server's error or a notice.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/* El vaso de agua: +250 ml, en la fecha que trae x. */
suspend fun sumarAgua(
    x: JsonObject,
    fallo: MutableState<String?>,
    c: Context,
    avisoAgua: MutableState<String?>
) {
    try {
        val b = Red.obj("accion" to "agua", "ml" to 250, "fecha" to x.s("fecha"))
        val resp = Red.post("api/movil/pantalla-comida", b)
        // An "error" field goes to fallo and skips the notice.
        resp.s("error")?.let { fallo.value = it; return }
        avisoAgua.value = tx(c, "Añadidos 250 ml de agua.")
    } catch (e: Exception) { fallo.value = e.message }
}
