/*
 * Renders one Progress page from a JSON object as a titled list of label and value rows. The rows
 * sit in a rounded card, followed by an optional empty-state text and an optional record button. A
 * row that carries a "ruta" is tappable and passes that string to abrir; every other row ignores
 * taps. The record button appears only when alGrabar is non-null, and the en flag picks its
 * English or Spanish label.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/** Una página de Progreso: su título y sus filas (texto y valor); la fila con ruta se abre al tocarla. */
@Composable
fun PaginaProgresoPA(pagina: JsonObject, alGrabar: (() -> Unit)?, abrir: (String) -> Unit, en: Boolean, deshacer: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        pagina.s("titulo")?.let { Text(it, color = Tinta.negro, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
        pagina.s("subtitulo")?.let { Text(it, color = Tinta.grisTexto, fontSize = 14.sp) }
        val filas = pagina.objs("filas")
        // The card is built only when there is at least one row, so an empty "filas" leaves no
        // blank rounded box behind.
        if (filas.isNotEmpty()) Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Tinta.tarjeta)) {
            filas.forEach { f ->
                val ruta = f.s("ruta")
                // clickable is disabled when there is no ruta, so such a row gives no tap feedback
                // at all.
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = ruta != null) { ruta?.let(abrir) }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the label all the leftover width and pushes the value to
                    // the right edge. A missing text or value renders as an empty string, so the
                    // row is still drawn.
                    Text(f.s("texto") ?: "", Modifier.weight(1f), color = Tinta.negro, fontSize = 15.sp)
                    Text(f.s("valor") ?: "", color = Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The "vacio" message shows only when there are no rows; if rows exist it is ignored even
        // when present.
        pagina.s("vacio")?.takeIf { filas.isEmpty() }?.let { Text(it, color = Tinta.grisTexto, fontSize = 15.sp) }
        alGrabar?.let { BotonCristal(if (en) "Record" else "Grabar", onClick = it) }
    }
}
