/*
 * Renders one history row: an optional month header above the workout card for the item at index
 * next. As next nears the end of entrenos, it asks the caller for more entries.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

@Composable
internal fun LazyItemScope.HistorialItemContent(
    items: List<JsonObject>,
    entrenos: List<JsonObject>,
    mas: () -> Unit,
    en: Boolean,
    nav: Navegador,
    next: Int,
) {
    val e = items[next]
    // Al acercarse al final de la lista se piden más entrenos
    if (next >= entrenos.size - 4) {
        // LaunchedEffect keyed on next calls mas once per row index when that row enters
        // composition, not on every recomposition; with 20 entrenos, rows 16 to 19 each trigger
        // it.
        LaunchedEffect(next) { mas() }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        val mes = mesDe(e.s("fecha"), en)
        // Cabecera del mes solo cuando cambia respecto al entreno anterior
        if (mes.isNotEmpty() && (next == 0 || mesDe(entrenos[next - 1].s("fecha"), en) != mes)) {
            Text(
                text = mes,
                modifier = Modifier.padding(top = if (next == 0) 0.dp else 10.dp),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        TarjetaEntrenoHistorial(e, AbrirEntradaHistorial(nav, e))
    }
}
