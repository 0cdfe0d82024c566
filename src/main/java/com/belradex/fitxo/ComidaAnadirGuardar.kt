/*
 * Adds the chosen food, with a gram amount, to the date and meal slot read from x, then calls
 * comidaHecho for that date.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

suspend fun comidaAnadirGuardar(
    x: JsonObject,
    elegido: JsonObject,
    g: Int,
    fallo: MutableState<String?>,
    nav: Navegador,
    d: MutableState<JsonObject?>
) {
    val resultado = comidaPost(
        fallo,
        Red.obj(
            "accion" to "anadirAlimento",
            "fecha" to s(x, "fecha"),
            "slot" to s(x, "slot"),
            "foodId" to s(elegido, "id"),
            "gramos" to g
        )
    )
    // A null result from comidaPost skips comidaHecho.
    if (resultado != null) {
        comidaHecho(nav, d, s(x, "fecha"))
    }
}
