package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/// Hoja desplazable con título, botón de cierre, subtítulo opcional y sus bloques:
/// texto libre, o una tarjeta por eje cuando el bloque trae `eje`.
@Composable
private fun HojaIndice(json: JsonObject, onClose: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(start = 18.dp, top = 4.dp, end = 18.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.Top) {
                // weight(1f) gives the title all width left beside the 34dp close button, so long
                // titles wrap instead of pushing it off.
                Text(json.s("titulo") ?: "", modifier = Modifier.weight(1f), color = TonoSalud.tinta,
                fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Box(
                    modifier = Modifier.size(34.dp).clip(CircleShape).background(TonoSalud.pastilla)
                        .clickable(onClick = onClose),
                contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Close, trS("Cerrar"), tint = TonoSalud.tinta, modifier = Modifier.size(17.dp))
            }
        }
            // An empty subtitle is skipped like a missing one, so no blank line is drawn.
            json.s("subtitulo")?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = TonoVitalidad.pizarra, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            }
        }
        for (b in json.objs("bloques")) {
            // Only a missing eje picks the text card; any eje value, even an empty string, gets
            // the axis card.
            if (b.s("eje") == null) { // tarjeta de texto
                Column(modifier = Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A missing block title still draws an empty label row.
                    Text((b.s("titulo") ?: "").uppercase(), color = TonoVitalidad.pizarra,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp)
                    Text(b.s("texto") ?: "", color = TonoSalud.tinta, fontSize = 17.sp, lineHeight = 23.sp)
                }
            } else {
                // toInt truncates, so 49.9 becomes 49 and counts as low, while 50.0 does not; a
                // missing nota is never low.
                val nota = b.d("nota")?.toInt()
                val baja = nota != null && nota < 50
                SaludTarjetaLimpia { hojaIndiceItem(b, baja, nota, this) }
            }
        }
    }
}
