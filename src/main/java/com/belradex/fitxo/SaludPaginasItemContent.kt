/*
 * Adds one SaludPastilla per page object to a lazy list. Tapping a pill passes the page id, or ""
 * if it has none, to SaludEstado.elegir.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import kotlinx.serialization.json.JsonObject

/** Una pastilla por página; la de "bienestar" va sin chip. */
internal fun LazyListScope.saludPaginasItems(lista: List<JsonObject>, p: JsonObject?, c: Context) {
    items(lista) { x ->
        val bienestar = x.s("id") == "bienestar"
        // The fifth argument is true only when x is the very instance p, compared by identity, so
        // an equal copy does not match.
        SaludPastilla(
            x.s("sf"),
            colorSalud(x.s("color")),
            x.s("titulo") ?: "",
            if (!bienestar) x.s("chip") ?: "" else "",
            x === p,
            bienestar
        ) { SaludEstado.elegir(c, x.s("id") ?: "") }
    }
}
