package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

// Dibuja la serie con su franja y línea de objetivo, la última medida y las pruebas marcadas.
private fun DrawScope.drawLienzoObjetivo(
    lo: Double, hi: Double, measurer: TextMeasurer, en: Boolean, valorObjetivo: Double, colorObjetivo: Color,
    fromBottom: Boolean, valido: List<Pair<ZonedDateTime, Double>>, colorLinea: Color, objetivo: JsonObject,
    colorUltima: Color, ultima: Pair<ZonedDateTime, Double>, dec: Int, puntos: List<PruebaGraficaVo2>,
    etiquetaInicio: String, etiquetaFin: String, start: Double, end: Double
) {
    // The 34dp left gutter holds the tick labels drawn left of rect.left, and the 22dp bottom
    // holds the start and end labels.
    val rect = Rect(34.dp.toPx(), 6.dp.toPx(), size.width - 6.dp.toPx(), size.height - 22.dp.toPx())
    val label = TextStyle(color = TonoSalud.gris, fontSize = 12.sp)
    // Aims for about four gridline intervals, rounded to a readable step.
    val step = pasoBonito((hi - lo) / 4)
    // The first tick is the smallest multiple of step that is not below lo.
    var t = ceil(lo / step) * step
    // The 1e-9 slack keeps the tick at hi from being dropped when repeated additions of step land
    // just above it.
    while (t <= hi + 1e-9) {
        // Inverted so lo maps to rect.bottom and hi to rect.top, the same mapping as yPos. Assumes
        // hi > lo.
        val y = rect.top + rect.height * (1 - (t - lo) / (hi - lo)).toFloat()
        drawLine(Color(0x1A000000), Offset(rect.left, y), Offset(rect.right, y), strokeWidth = 0.5.dp.toPx())
        val lm = measurer.measure(cifraSalud(t, en), label)
        drawText(lm, topLeft = Offset(rect.left - lm.size.width - 6.dp.toPx(), y - lm.size.height / 2))
        t += step
    }
    val yObj = yPos(rect, lo, hi, valorObjetivo)
    // With fromBottom the band runs from the target line down to the bottom, otherwise from the
    // top down to the target.
    drawRect(color = colorObjetivo.copy(alpha = 0.10f), topLeft = if (fromBottom) Offset(rect.left, yObj) else Offset(rect.left, rect.top), size = Size(rect.width, if (fromBottom) rect.bottom - yObj else yObj - rect.top))
    val pts = valido.map { (tt, v) -> Offset(xPos(rect, start, end, tt), yPos(rect, lo, hi, v)) }
    // valido must not be empty, since pts.first() and pts.last() throw on an empty list.
    drawPath(trazo(pts, true, true, Rect(pts.first().x, rect.top, pts.last().x, rect.bottom)), Brush.verticalGradient(listOf(colorLinea.copy(alpha = 0.16f), colorLinea.copy(alpha = 0.02f)), rect.top, rect.bottom))
    drawPath(trazo(pts, true, false, rect), colorLinea, style = Stroke(2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    // Point dots are drawn only for series of at most 14 values.
    if (valido.size <= 14) pts.forEach { drawCircle(colorLinea, 2.6.dp.toPx(), it) }
    drawLine(colorObjetivo, Offset(rect.left, yObj), Offset(rect.right, yObj), strokeWidth = 1.6.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()), 0f))
    val lt = measurer.measure(objetivo.s("texto") ?: "", TextStyle(color = colorObjetivo, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
    drawText(lt, topLeft = Offset(rect.right - lt.size.width, yObj - lt.size.height - 3.dp.toPx()))
    val ult = pts.last()
    drawCircle(colorUltima, 5.dp.toPx(), ult)
    val ll = measurer.measure(cifraSalud(ultima.second, en, dec), TextStyle(color = colorUltima, fontSize = 14.sp, fontWeight = FontWeight.Bold))
    // Centred over the last point but pulled left so it never passes rect.right.
    drawText(ll, topLeft = Offset(min(ult.x - ll.size.width / 2, rect.right - ll.size.width), ult.y - ll.size.height - 7.dp.toPx()))
    puntos.forEach { p ->
        val frac = (p.t.toEpochSecond() - start) / (end - start)
        val px = Offset(rect.left + rect.width * frac.toFloat(), yPos(rect, lo, hi, p.v))
        drawCircle(Color.White, 6.5.dp.toPx(), px)
        drawCircle(colorObjetivo, 5.dp.toPx(), px)
        val t1 = measurer.measure(p.texto, TextStyle(color = TonoSalud.tinta, fontSize = 13.sp, fontWeight = FontWeight.Bold))
        val t2 = measurer.measure(p.fecha, TextStyle(color = TonoSalud.gris, fontSize = 10.5.sp))
        val wb = max(t1.size.width, t2.size.width).toFloat()
        // Keeps the label box inside the plot horizontally. If the box is wider than the plot, the
        // right edge wins because min is applied last.
        val left0 = min(max(px.x - wb / 2, rect.left), rect.right - wb)
        var y0 = px.y - t1.size.height - t2.size.height - 9.dp.toPx()
        // If the label would rise above the canvas top, it goes below the point instead.
        if (y0 < 0f) y0 = px.y + 9.dp.toPx()
        drawText(t1, topLeft = Offset(left0 + (wb - t1.size.width) / 2, y0))
        drawText(t2, topLeft = Offset(left0 + (wb - t2.size.width) / 2, y0 + t1.size.height))
    }
    val st = TextStyle(color = TonoSalud.gris, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    val ps = measurer.measure(etiquetaInicio, st); val pe = measurer.measure(etiquetaFin, st)
    drawText(ps, topLeft = Offset(rect.left, rect.bottom + 5.dp.toPx()))
    drawText(pe, topLeft = Offset(rect.right - pe.size.width, rect.bottom + 5.dp.toPx()))
}

private fun xPos(rect: Rect, start: Double, end: Double, t: ZonedDateTime): Float {
    val frac = (t.toEpochSecond() - start) / (end - start)
    return rect.left + rect.width * frac.toFloat()
}
private fun yPos(rect: Rect, lo: Double, hi: Double, v: Double): Float =
    rect.top + rect.height * (1 - (v - lo) / (hi - lo)).toFloat()

/**
 * Rounds a raw step up to 1, 2, 2.5, 5 or 10 times a power of ten, so 3.7 becomes 5.0 and 0.23
 * becomes 0.25.
 */
private fun pasoBonito(bruto: Double): Double {
    // A range of zero or less would break log10, so it falls back to 1.0.
    if (bruto <= 0) return 1.0
    val pot = 10.0.pow(floor(log10(bruto)))
    val base = bruto / pot
    val nice = when { base <= 1 -> 1.0; base <= 2 -> 2.0; base <= 2.5 -> 2.5; base <= 5 -> 5.0; else -> 10.0 }
    return nice * pot
}
/**
 * Picks the smallest step of 1, 2 or 5 times a power of ten that splits tope into at most five
 * steps. For 37 this rejects 1, 2 and 5 and returns 10.
 */
fun pasoColumnas(tope: Double): Double {
    if (tope <= 0) return 1.0
    var pot = 10.0.pow(floor(log10(tope / 5)))
    while (true) {
        for (c in listOf(1.0, 2.0, 5.0)) { val p = c * pot; if (tope / p <= 5) return p }
        pot *= 10.0
    }
}

// Tarjeta con columnas por valor y, si hay objetivo, su línea discontinua.
@Composable
fun SaludColumnas(barras: List<JsonObject>, color: Color, titulo: String,
    objetivo: JsonObject? = null, labelObjetivo: String? = null, nota: String? = null) {
    SaludTarjetaLimpia {
        Text(titulo, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = TonoSalud.tinta)
        nota?.let { Text(it, fontSize = 10.sp, color = TonoSalud.gris) }
        val meta = objetivo?.get("v")?.jsonPrimitive?.doubleOrNull
        // A missing or non-numeric "v" counts as 0, which gives an empty bar.
        val valores = barras.map { it["v"]?.jsonPrimitive?.doubleOrNull ?: 0.0 }
        // The goal is included so its dashed line stays within the bar height.
        val tope = max(valores.maxOrNull() ?: 0.0, meta ?: 0.0)
        val paso = pasoColumnas(tope)
        // Rounds up to a whole step, so 37 becomes 40. It is never below paso, so tope 0 gives 1
        // and avoids dividing by zero.
        val topF = max(ceil(tope / paso) * paso, paso)
        Box(Modifier.fillMaxWidth().height(140.dp).padding(top = 8.dp)) {
            Row(Modifier.fillMaxSize(), Arrangement.spacedBy(if (barras.size > 8) 4.dp else 7.dp), Alignment.Bottom) {
                valores.forEach { v ->
                    Box(Modifier.weight(1f).fillMaxHeight((v / topF).toFloat().coerceIn(0f, 1f)).clip(RoundedCornerShape(5.dp))
                        .background(Brush.verticalGradient(listOf(color, color.copy(alpha = 0.45f)))))
                }
            }
            // The line is drawn only for a positive goal. Its y stays within the box because topF
            // is at least meta.
            if (meta != null && meta > 0) Canvas(Modifier.fillMaxSize()) {
                val y = size.height * (1 - (meta / topF).toFloat())
                drawLine(color, Offset(0f, y), Offset(size.width, y), 1.2.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())))
            }
        }
        // The caption shows for any non-null goal, including zero.
        if (meta != null) Text("- " + (labelObjetivo ?: ("Objetivo " + cifraSalud(meta, false))), fontSize = 10.5.sp, color = TonoSalud.gris)
    }
}
