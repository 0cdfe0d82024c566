package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Draws the "next step" card: its tap action, its icon or heart-rate view and its texts.
@Composable
private fun ProximoPaso(paso: JsonObject, onRuta: (String) -> Unit) {
    val forma = RoundedCornerShape(16.dp)
    // A card with its own label shows a larger, longer body text
    val trayHacer = s(paso, "rotulo") != null
    // The whole card is the tap target; without a "ruta" value a tap does nothing. The clip comes
    // before background, border and clickable so the gradient and the ripple follow the rounded
    // corners.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(forma)
            .background(Brush.horizontalGradient(listOf(Color.White, TonoVitalidad.fondoPaso)))
            .border(1.3.dp, TonoVitalidad.bordePaso, forma)
            .clickable { s(paso, "ruta")?.let(onRuta) }
            .padding(start = 13.dp, top = 11.dp, end = 12.dp, bottom = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(50.dp).background(TonoVitalidad.menta, RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Only the "cardio" axis shows the heart-rate view; any other or missing "eje" uses
            // the icon picked from "sf".
            if (s(paso, "eje") == "cardio") {
                CorazonPulso()
            } else {
                Icon(
                    iconoSalud(s(paso, "sf")), null,
                    Modifier.size(26.dp), tint = TonoVitalidad.hondo
                )
            }
        }
        // weight(1f) gives the texts only the width left over, so the chevron stays at the right
        // edge and long texts are cut with an ellipsis.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Without a "rotulo" the translated default label is shown.
            Text(
                s(paso, "rotulo") ?: trS("TU PRÓXIMO PASO"),
                color = TonoVitalidad.pizarra, fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp
            )
            Text(
                s(paso, "titulo") ?: "",
                color = TonoSalud.tinta, fontSize = 16.5.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // The 18sp line height is fixed, so spacing is the same at both font sizes. With a
            // "rotulo" the text gets up to 4 lines, otherwise 1.
            Text(
                s(paso, "texto") ?: "",
                color = TonoVitalidad.pizarra, fontSize = if (trayHacer) 13.5.sp else 13.sp,
                lineHeight = 18.sp,
                maxLines = if (trayHacer) 4 else 1, overflow = TextOverflow.Ellipsis
            )
        }
        Box(
            Modifier.size(35.dp).background(TonoVitalidad.menta, CircleShape),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Filled.ChevronRight, null, Modifier.size(22.dp), tint = TonoVitalidad.hondo) }
    }
}
