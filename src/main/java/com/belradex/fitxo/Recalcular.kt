/*
 * Posts a recalcular request with a correction, a note and each line's name and grams, then stores
 * the returned propuesta.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal suspend fun recalcular(
    corr: String?,
    nota: String?,
    lineas: List<LineaEd>,
    fallo: MutableState<String?>,
    propuesta: MutableState<JsonObject?>
) {
    val o = comidaPost(
        fallo,
        Red.obj(
            "accion" to "recalcular",
            "correccion" to corr,
            "nota" to nota,
            "lineas" to JsonArray(lineas.map { Red.obj("nombre" to it.nombre, "gramos" to it.gramos) }),
        )
    )
    if (o != null) {
        val p = o.o("propuesta")
        // fallo is cleared only when a propuesta arrives, and a reply without one leaves both
        // states unchanged here.
        if (p != null) { propuesta.value = p; fallo.value = null }
    }
}
