package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Locale

fun cifraSalud(v: Double, en: Boolean, dec: Int? = null): String {
    val f = NumberFormat.getNumberInstance(if (en) Locale.US else Locale("es","ES"))
    // Grouping is off, so 1234.5 prints as "1234.5" rather than with a thousands separator.
    f.isGroupingUsed = false
    // With no explicit dec, whole values print with no decimals and others with one, e.g. 72.0
    // gives "72" and 72.46 gives "72.5" (or "72,5" in Spanish).
    val d = dec ?: if (v == kotlin.math.round(v)) 0 else 1
    f.minimumFractionDigits = d
    f.maximumFractionDigits = d
    return f.format(v)
}

fun milesSalud(v: Int, en: Boolean): String {
    val f = NumberFormat.getIntegerInstance(if (en) Locale.US else Locale("es","ES"))
    f.isGroupingUsed = true
    var s = f.format(v)
    // Only for Spanish and values from 1000 to 9999, any ASCII space in the formatted text becomes
    // a dot; other ranges keep the locale's own output.
    if (!en && v in 1000..9999) s = s.replace(" ", ".")
    return s
}

private fun puntosLinea(
    p: List<Double>, r: Rect,
    arriba: Float = 0.03f, abajo: Float = 0.90f
): List<Offset> {
    val lo = p.minOrNull() ?: 0.0; val hi = p.maxOrNull() ?: 1.0
    return p.mapIndexed { i, v ->
        val t = if (hi > lo) ((v - lo) / (hi - lo)) else 0.5
        // Highest value maps to 3% of the height and lowest to 90%, e.g. in a 100px box y runs
        // from 3 to 90. The divisor is at least 1, so a single point sits at the left edge instead
        // of dividing by zero.
        Offset(
            r.left + r.width * i / maxOf(p.size - 1, 1),
            r.top + r.height * (arriba + (abajo - arriba) * (1 - t).toFloat())
        )
    }
}

private fun trazo(q: List<Offset>, suave: Boolean, cerrada: Boolean, r: Rect): Path {
    val path = Path(); if (q.size < 2) return path
    path.moveTo(q[0].x, q[0].y)
    for (i in 1 until q.size) {
        if (suave) {
            // Catmull-Rom tangents divided by 6 become cubic Bezier control points; the first and
            // last points are repeated at the ends.
            val p0 = q[maxOf(i - 2, 0)]; val p1 = q[i - 1]; val p2 = q[i]; val p3 = q[minOf(i + 1, q.size - 1)]
            path.cubicTo(p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f,
                p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f, p2.x, p2.y)
        } else path.lineTo(q[i].x, q[i].y)
    }
    // The area is closed down to the bottom corners, which matches the outline only when the
    // points span from r.left to r.right.
    if (cerrada) { path.lineTo(r.right, r.bottom); path.lineTo(r.left, r.bottom); path.close() }
    return path
}

@Composable
fun SaludChispa(
    valores: List<Double>,
    color: Color,
    modifier: Modifier,
    grosor: Float = 2.0f,
    suave: Boolean = false,
    radio: Float = 6.0f,
    alpha: Float = 0.26f,
    puntos: Boolean = false,
    colores: List<Color>? = null,
) {
    Canvas(modifier) {
        // A line needs two points, so fewer values draw nothing.
        if (valores.size < 2) return@Canvas
        val bb = Rect(0f, 0f, size.width, size.height)
        val q = puntosLinea(valores, bb)
        // A single colour is wrapped as a two-stop gradient so both branches yield a Brush.
        val lineBrush = colores?.let { Brush.horizontalGradient(it) } ?: Brush.linearGradient(listOf(color, color))
        val fillBrush = colores?.let { Brush.horizontalGradient(it.map { c -> c.copy(alpha = alpha) }) }
            ?: Brush.verticalGradient(listOf(color.copy(alpha), color.copy(alpha = 0f)))
        // Relleno bajo la curva
        drawPath(trazo(q, suave, true, bb), brush = fillBrush, alpha = 0.8f)
        // Degradado de transparente a blanco sobre el relleno, sólo en gráficos multicolor
        if (colores != null) {
            drawRect(brush = Brush.verticalGradient(listOf(Color.Transparent, Color.White)), alpha = 0.9f)
        }
        // Trazo de línea
        drawPath(trazo(q, suave, false, bb), brush = lineBrush, style = Stroke(width = grosor.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        if (puntos) for (p in q) drawCircle(lineBrush, (grosor + 1.3f).dp.toPx() / 2, p)
        // Punto final
        val last = q.last()
        drawCircle(color = colores?.last() ?: color, radius = radio.dp.toPx() / 2, center = last)
    }
}

@Composable
fun SaludTarjetaGrafica(
    valores: List<Double>,
    color: Color,
    rango: String,
    valor: String?,
    desde: String,
    hasta: String,
    colores: List<Color>? = null,
) {
    SaludTarjetaLimpia {
        Text(rango, style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.onSurfaceVariant, letterSpacing = 1.sp)
        Spacer(Modifier.height(2.dp))
        if (valor != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(valor, style = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.ExtraBold), color = color)
            }
        }
        Spacer(Modifier.height(10.dp))
        Box(Modifier.fillMaxWidth().height(120.dp)) { SaludChispa(valores, color, Modifier.fillMaxSize(), colores = colores) }
        Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
            Text(desde, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
            Text(hasta, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Right)
        }
    }
}

@Composable
fun SaludGraficaBarras(
    bars: List<Pair<String, Int>>,
    selectedIdx: Int,
    color: Long,
    linea1: String,
    linea2: String,
    onSelected: (Int) -> Unit,
) {
    SaludTarjetaLimpia {
        Text(linea1, style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.onSurfaceVariant, letterSpacing = 1.sp)
        Spacer(Modifier.height(2.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(linea2, style = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.ExtraBold), color = Color(color))
            Spacer(Modifier.width(8.dp))
            Text("kcal", style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(10.dp))
        // At least 1, so the height division is safe for empty or all-zero bars.
        val maxV = (bars.maxOfOrNull { it.second } ?: 1).coerceAtLeast(1).toFloat()
        Canvas(Modifier.fillMaxWidth().height(100.dp)) {
            val n = bars.size
            val bw = size.width / n
            bars.forEachIndexed { i, (_, v) ->
                val h = (v / maxV) * size.height
                val selected = i == selectedIdx
                drawRoundRect(
                    color = if (selected) Color(color) else Color(color),
                    topLeft = Offset(bw * i + bw * 0.18f, size.height - h),
                    size = Size(bw * 0.64f, h),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(bw * 0.32f, bw * 0.32f),
                    alpha = if (selected) 1f else 0.35f,
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            bars.forEachIndexed { i, (lbl, _) ->
                Text(
                    lbl, style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f).clickable { onSelected(i) }, textAlign = TextAlign.Center
                )
            }
        }
    }
}
