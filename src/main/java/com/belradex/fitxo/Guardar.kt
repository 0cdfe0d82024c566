/*
 * Saves the edited meal for x's date and slot. The proposal p supplies the text, confidence and
 * dish name, and each edited line becomes its own object. A non-null reply finishes through
 * comidaHecho.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal suspend fun guardar(
    x: JsonObject,
    p: JsonObject,
    lineas: List<LineaEd>,
    modo: MutableState<String>,
    fallo: MutableState<String?>,
    nav: Navegador,
    d: MutableState<JsonObject?>
) {
    // A missing confianza in p is sent as 0.0, and origen takes modo's value at the moment of
    // saving.
    val o = comidaPost(
        fallo,
        Red.obj(
            "accion" to "guardar",
            "fecha" to x.s("fecha"),
            "slot" to x.s("slot"),
            "origen" to modo.value,
            "texto" to (p.s("texto") ?: ""),
            "confianza" to (p.d("confianza") ?: 0.0),
            "nombre" to (p.s("nombrePlato") ?: ""),
            "lineas" to JsonArray(lineas.map {
                Red.obj("foodId" to it.foodId, "gramos" to it.gramos, "confianza" to it.confianza, "nombre" to it.nombre)
            }),
        )
    )
    if (o != null) comidaHecho(nav, d, x.s("fecha"))
}
