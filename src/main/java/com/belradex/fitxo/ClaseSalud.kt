/*
 * Renders a card for one class from a JSON object: a header with a sport icon, a title and the
 * object's "texto", then a points section. The points section, three equal tiles plus a
 * class-count line, is drawn only when a "totales" object is present. Missing keys fall back to
 * defaults instead of failing.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

@Composable
fun TarjetaClaseSalud(c: JsonObject) {
	val forma = RoundedCornerShape(20.dp)
	// One shape is shared by clip, background and border, so all three keep the same corners.
	Column(
		Modifier.fillMaxWidth().clip(forma).background(Color.White)
			.border(0.8.dp, Color(0x0F000000), forma).padding(14.dp),
		verticalArrangement = Arrangement.spacedBy(10.dp)
	) {
		Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
			// When the "sf" lookup yields null, a fixed icon name is used at 40.dp.
			IconoDeporteE(c.s("sf") ?: "figure.highintensity.intervaltraining", 40.dp)
			// weight(1f) gives the text column all the row width left after the icon.
			Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
				Text(trE("La clase", "The class"), fontWeight = FontWeight.Bold, fontSize = 20.sp)
				Text(c.s("texto") ?: "", fontWeight = FontWeight.Medium, fontSize = 15.sp)
			}
		}
		c.o("totales")?.let { totales ->
			Text("Splat Points", color = Tinta.grisTexto, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
			Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
				// Each pair is a count and its label; weight(1f) on every tile splits the row into
				// three equal widths.
				listOf(
					totales.entero("semana") to trE("Esa semana", "That week"),
					totales.entero("mes") to trE("Ese mes", "That month"),
					totales.entero("total") to trE("En total", "In total"),
				).forEach { (valor, nombre) ->
					Column(
						Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Color(0xFFF2F2F4)).padding(vertical = 8.dp),
						verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
					) {
						// A missing count shows as 0 rather than blank.
						Text("${valor ?: 0}", fontWeight = FontWeight.Bold, fontSize = 22.sp)
						// Labels stay on one line with an ellipsis, so all tiles keep the same
						// height.
						Text(nombre, color = Tinta.grisTexto, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
					}
				}
			}
			// This line appears only when "clases" exists; n == 1 gives the singular, while 3
			// gives "in 3 classes".
			totales.entero("clases")?.let { n ->
				Text(if (n == 1) trE("en 1 clase", "in 1 class") else trE("en $n clases", "in $n classes"), color = Tinta.grisTexto, fontSize = 12.sp)
			}
		}
	}
}
