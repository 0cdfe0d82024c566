package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One series row: its number badge, reps or time, and weight with optional unit.
@Composable
private fun FilaSerieFE(fe: SerieFE, unidad: String?) {
    val ambar = Color(0xFFF08C00)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // número
        Box(
            modifier = Modifier.size(44.dp)
                .background(if (fe.calentamiento) ambar.copy(alpha = 0.14f) else Cristal2027.mentaClara, CircleShape),
            contentAlignment = Alignment.Center) {
            // Warm-up series use amber and a smaller font to set them apart from working series.
            Text(fe.numero,
                color = if (fe.calentamiento) ambar else Cristal2027.turquesaHondo,
                fontSize = if (fe.calentamiento) 14.sp else 19.sp,
                fontWeight = FontWeight.Bold)
        }
        // reps o tiempo
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // Reps win over time when both are set. With neither, the box stays empty but keeps
            // its weight, so columns line up across rows.
            when {
                fe.reps != null -> Row(verticalAlignment = Alignment.Bottom) {
                    Text(fe.reps, color = Tinta.negro, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Text(" " + tFE("reps"), fontSize = 17.sp, color = Tinta.grisTexto,
                        modifier = Modifier.padding(bottom = 3.dp))
                }
                fe.tiempo != null -> Text(fe.tiempo, color = Tinta.negro,
                    fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Separador ×
        if (fe.peso != null && (fe.reps != null || fe.tiempo != null))
            // The × appears only when a weight and a left-hand value are both present, so it never
            // stands alone beside one side.
            Text("×", color = Tinta.grisTexto, fontSize = 18.sp)
        // peso
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // With no weight this box still takes its share of the row, which keeps the reps
            // column in place.
            fe.peso?.let {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(it, color = Cristal2027.turquesaHondo, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    // The unit is added only when one is given. The weight shows bare otherwise.
                    unidad?.let { u ->
                        Text(" $u", fontSize = 17.sp, color = Cristal2027.turquesaHondo, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(bottom = 4.dp))
                    }
                }
            }
        }
    }
}
