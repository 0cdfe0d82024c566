package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Diana de anillos concéntricos; el anillo de índice [colocados] se resalta con [color].
@Composable
private fun Diana(colocados: Int, total: Int, color: Color) {
    Canvas(Modifier.size(18.dp)) {
        // Los anillos encogen hacia dentro; con más de 3 anillos el paso es menor.
        val n = total
        for (i in 0 until n) {
            // Diameter shrinks by 4.2dp per ring when there are more than 3 rings, otherwise by
            // 5.5dp; for 3 rings that gives 17, 11.5 and 6dp.
            val d = (17f - i * (if (n > 3) 4.2f else 5.5f)).dp.toPx()
            // Only the ring whose index equals colocados is highlighted, so a count outside 0
            // until total highlights none.
            val c = if (i == colocados) color else Color(0xFFDBDBDB)
            drawCircle(color = c, radius = d / 2, style = Stroke(width = if (i == colocados) 2.6.dp.toPx() else 1.6.dp.toPx()))
        }
    }
}

@Composable
private fun BarraPisos(colocados: Int, total: Int, alturaPx: Float) {
    val colorPaso = Color(0xFF5CA8F0)
    // A zero total gives 0 instead of dividing by zero, and counts above total cap at a full bar;
    // 3 of 4 gives 0.75.
    val pct = if (total > 0) minOf(1.0f, colocados.toFloat() / total) else 0f
    Column(
        modifier = Modifier.width(40.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(iconoSalud("figure.stairs"), null, modifier = Modifier.size(16.dp), tint = colorPaso)
        Box(
            modifier = Modifier
                .size(width = 14.dp, height = 78.dp)
                .clip(RoundedCornerShape(50))
                .background(colorPaso.copy(alpha = 0.18f)),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Fill height never drops below 12dp, so an empty bar stays visible; pct 0.5 with
            // alturaPx 1 gives 39dp of the 78dp track.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(maxOf(12f, 78f * pct * alturaPx).dp)
                    .clip(RoundedCornerShape(50))
                    .background(Brush.verticalGradient(listOf(colorPaso, Color(0xFF3380F2)))),
            )
        }
        // Shows the raw count, even when it exceeds total and the bar is capped.
        Text("$colocados", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(
            String.format(trS("de %d"), total),
            color = TonoSalud.gris2, fontSize = 9.sp, fontWeight = FontWeight.Medium,
        )
    }
}
