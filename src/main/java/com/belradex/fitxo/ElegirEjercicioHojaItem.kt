/*
 * Draws one exercise row from a JSON object: photo, name, a grey summary line and a trailing
 * symbol. Tapping anywhere on the row passes the whole object to onMandar. Values are read through
 * s and b.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/** Un ejercicio de la biblioteca: foto + (★) nombre + músculos · máquina · (en tu rutina / reciente). */
@Composable
internal fun ElegirEjercicioHojaItem(
    x: JsonObject, cambiar: String?, onMandar: (JsonObject) -> Unit
) {
    // Because clickable comes before padding, the 6 dp vertical padding is also part of the tap
    // area.
    Row(
        Modifier.fillMaxWidth().clickable { onMandar(x) }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        FotoEntrenar(x.s("foto"), Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(Color.White), ContentScale.Fit)
        // weight(1f) gives the text column all the width left over, so the trailing symbol always
        // keeps its place.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A favourite gets a star prefix; a missing name shows as an empty string instead of
            // failing.
            Text((if (x.b("favorito")) "★ " else "") + (x.s("nombre") ?: ""),
                fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // Empty parts are dropped before joining, so no stray separators appear. enRutina
            // takes priority over reciente. Example: musculos "Pecho", no maquina, enRutina true
            // gives "Pecho · in your routine".
            val sub = listOf(x.s("musculos") ?: "", x.s("maquina")?.let { "🏗️ $it" } ?: "",
                when { x.b("enRutina") -> trE("en tu rutina", "in your routine"); x.b("reciente") -> trE("reciente", "recent"); else -> "" })
                .filter { it.isNotEmpty() }.joinToString(" · ")
            // The summary is kept to one line and cut with an ellipsis.
            Text(sub, color = Tinta.grisTexto, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Only whether cambiar is null matters here: null shows ＋, any value shows ⇄.
        androidx.compose.material3.Text(if (cambiar == null) "＋" else "⇄", color = Tinta.grisTexto)
    }
}
