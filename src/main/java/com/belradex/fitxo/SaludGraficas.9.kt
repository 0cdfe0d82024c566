package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import kotlinx.serialization.json.JsonObject

// ── Anillos de actividad ───────────────────────────────────────────────────
// anillos: [{nombre,valor,objetivo,color}]
// datos: {entrenos,pisos:{valor,meta},actualizado}
// Contenido de la tarjeta: aros concéntricos, leyenda y barra de pisos.
@Composable
private fun ColumnScope.SaludAnillosActividadContenido(
    rings: List<JsonObject>, progress: State<Float>, actividad: JsonObject, selActiv: String?, en: Boolean
) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Canvas(modifier = Modifier.size(136.dp)) {
                // More than three rings use narrower cells and strokes so that the inner rings
                // still fit within 132 dp.
                val cellPx = (if (rings.size > 3) 28 else 36).dp.toPx()
                val sw = (if (rings.size > 3) 12 else 14).dp.toPx()
                val center = Offset(size.width / 2f, size.height / 2f)
                rings.forEachIndexed { i, ring ->
                    val color = colorSalud(s(ring, "color"))
                    // Radius shrinks by half a cell per ring and leaves room for the stroke. With
                    // 3 rings that gives 59, 41 and 23 dp; with 4 rings 60, 46, 32 and 18 dp.
                    val r = (132.dp.toPx() - i * cellPx - sw) / 2f
                    val obj = d(ring, "objetivo") ?: 0.0
                    // Ring fill is capped at 100 %. A missing or zero objective leaves only the
                    // faint track and avoids dividing by zero.
                    val pct = if (obj > 0) min(1.0, (d(ring, "valor") ?: 0.0) / obj) else 0.0
                    drawCircle(color.copy(alpha = 0.18f), r, center, style = Stroke(sw))
                    if (pct > 0) {
                        // The arc starts at 12 o'clock, and progress scales the sweep so the rings
                        // grow together.
                        drawArc(
                            color, -90f, (360.0 * pct * progress.value).toFloat(),
                            false, Offset(center.x - r, center.y - r), Size(r * 2, r * 2),
                            style = Stroke(sw, cap = StrokeCap.Round)
                        )
                    }
                }
            }
                // Leyenda: una fila por anillo, centradas verticalmente junto al aro.
                Column(
                    verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.heightIn(min = 132.dp).weight(1f)
                ) {
                rings.forEachIndexed { i, ring ->
                    val color = colorSalud(s(ring, "color"))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Diana(i, rings.size, color)
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // Nombre en mayúsculas y seminegrita.
                            Text(
                                (s(ring, "nombre") ?: "").uppercase(), color = TonoSalud.gris2,
                                fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis, letterSpacing = 0.4.sp
                            )
                            // Values are truncated to whole numbers before display, so 99.6/100
                            // shows as 99/100.
                            val valor = (d(ring, "valor") ?: 0.0).toInt()
                            val objetivo = (d(ring, "objetivo") ?: 0.0).toInt()
                            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Valor/objetivo y, si hay objetivo, el porcentaje en gris.
                                Text(
                                    "${milesSalud(valor, en)}/${milesSalud(objetivo, en)}",
                                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis
                                )
                                // The percentage is not capped, unlike the ring: 150/100 shows 150
                                // % over a full ring. The check avoids dividing by zero.
                                if (objetivo > 0) Text(
                                    "\u00B7 ${Math.round(valor * 100.0 / objetivo)} %",
                                    color = TonoSalud.gris2, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
                // The workouts and updated lines are only shown when their text is non-empty.
                val entrenos = s(actividad, "entrenos") ?: ""
                if (entrenos.isNotEmpty()) {
                    // When selActiv is set, the workouts line is highlighted in green and
                    // semibold.
                    Text(entrenos, color = if (selActiv != null) Color(0xFF058059) else TonoSalud.gris,
                        fontSize = 12.sp,
                        fontWeight = if (selActiv != null) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1, overflow = TextOverflow.Clip)
                }
                (s(actividad, "actualizado") ?: "").takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = Color(0xFFB3B3B3), fontSize = 11.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                }
                // The floors bar appears only when a pisos object exists; a missing value or goal
                // is passed as 0.
                val pisos = o(actividad, "pisos")
                if (pisos != null) {
                    BarraPisos(d(pisos, "valor")?.toInt() ?: 0, d(pisos, "meta")?.toInt() ?: 0, progress.value)
                }
            }
    }
