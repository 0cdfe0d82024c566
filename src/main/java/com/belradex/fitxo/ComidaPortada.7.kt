package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// The Micros composable draws a heading and one row per entry, each with a name,
// a percentage and a coloured bar.

@Composable
private fun Micros(
    titulo: String,
    lista: List<JsonObject>,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            titulo.uppercase(),
            color = ComidaTinta.gris(0.65),
            fontSize = 10.sp,
            letterSpacing = 1.sp
        )

        lista.forEach { micro ->
            val estado = micro.s("estado")
            // A missing pct counts as 0, which gives an empty bar.
            val pct = micro.i("pct") ?: 0

            Row(verticalAlignment = Alignment.Top) {
                // Weight 1 gives the name all spare width and keeps the percentage at the right
                // edge. Long names are cut to one line.
                Text(
                    micro.s("nombre").orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = ComidaTinta.gris(0.4),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )

                val textoPorcentaje = when {
                    // With no data, a dash is shown instead of "0 %", though the bar is still
                    // drawn from pct.
                    estado == "sin_datos" -> "–"
                    else -> "$pct %"
                }

                Text(
                    textoPorcentaje,
                    color = when (estado) {
                        "exceso" -> Color(0xFFCC1A1A)
                        "elevado" -> Color(0xFFD9730D)
                        "sin_datos" -> ComidaTinta.gris(0.8)
                        else -> ComidaTinta.gris(0.25)
                    },
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // An unknown or missing estado falls back to a light grey bar.
            val colorMicro = when (estado) {
                "elevado" -> Color(0xFFFA7317)
                "exceso" -> Color(0xFFDB2626)
                "ok" -> Color(0xFF0FB880)
                "justo" -> Color(0xFFF59E0A)
                "deficit" -> Color(0xFFF77070)
                else -> ComidaTinta.gris(0.83)
            }

            // Keyed on colour and pct, so the draw lambda is rebuilt only when either changes.
            val microDraw = remember(colorMicro, pct) {
                { drawScope: DrawScope ->
                    drawScope.drawRoundRect(
                        color = ComidaTinta.gris(0.87),
                        cornerRadius = CornerRadius(drawScope.size.height)
                    )
                    // Fill width is pct/100 of the track, capped at full width. For example, pct
                    // 45 fills 45% and pct 150 fills the whole bar. A corner radius equal to the
                    // height rounds both ends.
                    drawScope.drawRoundRect(
                        color = colorMicro,
                        size = Size(
                            width = drawScope.size.width * (pct / 100f).coerceAtMost(1f),
                            height = drawScope.size.height
                        ),
                        cornerRadius = CornerRadius(drawScope.size.height)
                    )
                }
            }

            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
                onDraw = microDraw
            )
        }
    }
}
