/*
 * Copies an earlier meal, identified by co's mealId, into the date and slot held in x through a
 * copiarComida post.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal suspend fun copiarComida(
    x: JsonObject,
    co: JsonObject,
    fallo: MutableState<String?>,
    nav: Navegador,
    d: MutableState<JsonObject?>
) {
    val o = comidaPost(
        fallo,
        Red.obj(
            "accion" to "copiarComida",
            "fecha" to x.s("fecha"),
            "slot" to x.s("slot"),
            "mealId" to co.s("mealId"),
        )
    )
    // Only a non-null reply leads to comidaHecho for that date.
    if (o != null) comidaHecho(nav, d, x.s("fecha"))
}
