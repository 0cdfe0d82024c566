/*
 * Posts an anadirReceta request that links recipe r to the date and slot taken from x, then
 * finishes through comidaHecho.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal suspend fun anadirReceta(
    x: JsonObject,
    r: JsonObject,
    fallo: MutableState<String?>,
    nav: Navegador,
    d: MutableState<JsonObject?>
) {
    val o = comidaPost(
        fallo,
        Red.obj(
            "accion" to "anadirReceta",
            "fecha" to x.s("fecha"),
            "slot" to x.s("slot"),
            "favId" to r.s("id"),
        )
    )
    // When the reply is null, comidaHecho is skipped, so there is no navigation and no reload.
    if (o != null) comidaHecho(nav, d, x.s("fecha"))
}
