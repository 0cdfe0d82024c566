/*
 * Compose drawing helpers for health charts, rings and gauges, fed from number lists or from
 * JsonObject fields read through d, s, b and o. Line charts go from puntosLinea, which maps values
 * into a rectangle, to trazo, which turns the points into a straight or smoothed path, and
 * SaludChispa draws them. The goal chart runs from SaludGraficaObjetivo, which parses the series
 * and trims it by the saved period, to LienzoObjetivo, which sets the value range, and then to
 * drawLienzoObjetivo, which places everything with xPos, yPos and pasoBonito. Ring and gauge code
 * measures angles clockwise from three o'clock and rotates the canvas so that sweep gradients
 * start where each arc starts. cifraSalud and milesSalud format numbers in US or Spanish style by
 * the en flag, and the activity rings animate from empty once, after their first composition.
 */
package com.belradex.fitxo

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Formats a decimal without grouping, in US style when en is true and Spanish style otherwise.
 * When dec is null the digit count comes from the value: whole numbers get 0 decimals and anything
 * else gets 1. So 12345.0 gives "12345", and 3.26 gives "3.3" in English or "3,3" in Spanish.
 * Passing dec forces one count for every value, which keeps all labels of a series alike.
 */
fun cifraSalud(v: Double, en: Boolean, dec: Int? = null): String {
    val f = NumberFormat.getNumberInstance(if (en) Locale.US else Locale("es","ES"))
    f.isGroupingUsed = false
    val d = dec ?: if (v == kotlin.math.round(v)) 0 else 1
    f.minimumFractionDigits = d
    f.maximumFractionDigits = d
    return f.format(v)
}

/**
 * Formats an integer with the locale's grouping separators; the activity ring legend uses it for
 * its value and objective figures.
 */
fun milesSalud(v: Int, en: Boolean): String {
    val f = NumberFormat.getIntegerInstance(if (en) Locale.US else Locale("es","ES"))
    f.isGroupingUsed = true
    var s = f.format(v)
    // For Spanish values from 1000 to 9999, any space in the formatted text is swapped for a dot,
    // so a four-digit count such as 7500 shows a dot separator. Values outside that range keep
    // whatever the locale produced.
    if (!en && v in 1000..9999) s = s.replace(" ", ".")
    return s
}

/**
 * Maps a series onto rectangle r. x is spread evenly from left to right by index. y is the value
 * normalised between the series minimum and maximum, then placed between the arriba and abajo
 * fractions of the height, with larger values higher. With [10, 20, 30] in a 200×100 rect at the
 * origin, the points are (0, 90), (100, 46.5) and (200, 3).
 */
private fun puntosLinea(
    p: List<Double>, r: Rect,
    arriba: Float = 0.03f, abajo: Float = 0.90f
): List<Offset> {
    val lo = p.minOrNull() ?: 0.0; val hi = p.maxOrNull() ?: 1.0
    // A flat series, where hi equals lo, puts every point at t = 0.5, the middle of the band,
    // instead of dividing by zero.
    return p.mapIndexed { i, v ->
        val t = if (hi > lo) ((v - lo) / (hi - lo)) else 0.5
        // maxOf(size - 1, 1) stops a single-value list from dividing by zero; its one point lands
        // on the left edge.
        Offset(
            r.left + r.width * i / maxOf(p.size - 1, 1),
            r.top + r.height * (arriba + (abajo - arriba) * (1 - t).toFloat())
        )
    }
}

/**
 * Builds the path through the points, as straight segments or as a smooth curve. When cerrada is
 * set, it closes the path down to the bottom corners of r so it can be filled. Fewer than two
 * points give an empty path.
 */
private fun trazo(q: List<Offset>, suave: Boolean, cerrada: Boolean, r: Rect): Path {
    val path = Path(); if (q.size < 2) return path
    path.moveTo(q[0].x, q[0].y)
    for (i in 1 until q.size) {
        if (suave) {
            // Each segment p1→p2 becomes a cubic Bézier whose control points come from the
            // neighbours p0 and p3, a Catmull-Rom style curve with a 1/6 factor. At the ends the
            // indices are clamped, so the missing neighbour is the end point itself and the curve
            // does not overshoot past the first or last point.
            val p0 = q[maxOf(i - 2, 0)]; val p1 = q[i - 1]; val p2 = q[i]; val p3 = q[minOf(i + 1, q.size - 1)]
            path.cubicTo(p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f,
                p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f, p2.x, p2.y)
        } else path.lineTo(q[i].x, q[i].y)
    }
    // Closing goes to r.right and then r.left along r.bottom, so the fill's bottom corners come
    // from r, not from the points. A caller that wants the fill to stop under the first and last
    // points passes a rect narrowed to their x range.
    if (cerrada) { path.lineTo(r.right, r.bottom); path.lineTo(r.left, r.bottom); path.close() }
    return path
}

/**
 * Draws a sparkline that fills its modifier: a soft fill under the curve, the line itself,
 * optional dots on every point and a larger dot on the last one. With colores, the line and fill
 * use a horizontal gradient across the width. Without it, they use one colour, with a fill that
 * fades to transparent downwards. Nothing is drawn for fewer than two values.
 */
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
        if (valores.size < 2) return@Canvas
        val bb = Rect(0f, 0f, size.width, size.height)
        val q = puntosLinea(valores, bb)
        // A linearGradient of two equal colours is a solid brush, so both branches yield a Brush
        // and the same drawPath calls serve either case.
        val lineBrush = colores?.let { Brush.horizontalGradient(it) } ?: Brush.linearGradient(listOf(color, color))
        val fillBrush = colores?.let { Brush.horizontalGradient(it.map { c -> c.copy(alpha = alpha) }) }
            ?: Brush.verticalGradient(listOf(color.copy(alpha), color.copy(alpha = 0f)))
        // Relleno bajo la curva
        drawPath(trazo(q, suave, true, bb), brush = fillBrush, alpha = 0.8f)
        // Degradado de transparente a blanco sobre el relleno, sólo en gráficos multicolor
        if (colores != null) {
            // The wash covers the whole canvas, including the fill just drawn, going from
            // transparent at the top to nearly white at the bottom, which fades the multicolour
            // fill downwards. It is painted before the line, so the line keeps its full strength.
            drawRect(brush = Brush.verticalGradient(listOf(Color.Transparent, Color.White)), alpha = 0.9f)
        }
        // Trazo de línea
        drawPath(trazo(q, suave, false, bb), brush = lineBrush, style = Stroke(width = grosor.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        // Dots are 1.3 dp wider than the stroke, so with grosor 2 each has a radius of 1.65 dp.
        if (puntos) for (p in q) drawCircle(lineBrush, (grosor + 1.3f).dp.toPx() / 2, p)
        // Punto final
        val last = q.last()
        // The end dot takes the last gradient colour when there is one, matching the colour the
        // line reaches at the right edge. radio is a diameter in dp, halved here.
        drawCircle(color = colores?.last() ?: color, radius = radio.dp.toPx() / 2, center = last)
    }
}

/**
 * Card with a small uppercase range caption, an optional large value in the series colour, a 120
 * dp sparkline, and the first and last axis labels under it.
 */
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
            // The weighted start label pushes hasta to the right edge.
            Text(desde, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
            Text(hasta, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Right)
        }
    }
}

/**
 * Card with a headline kcal figure and one rounded bar per entry, with heights relative to the
 * largest value. The bar at selectedIdx is opaque and the rest are faded. Tapping a label below
 * reports its index through onSelected, so the caller owns the selection and recomposes with the
 * new selectedIdx.
 */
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
        // The maximum is raised to at least 1, so an empty list or all-zero values give flat bars
        // rather than a division by zero.
        val maxV = (bars.maxOfOrNull { it.second } ?: 1).coerceAtLeast(1).toFloat()
        Canvas(Modifier.fillMaxWidth().height(100.dp)) {
            val n = bars.size
            // Each bar owns an equal slot of width bw. It is drawn 64 % of the slot wide, starting
            // 18 % in, and its corner radius is half its width, so the top is fully rounded. With
            // 300 px and 7 bars, bw is about 42.9 px and each bar is about 27.4 px wide.
            val bw = size.width / n
            bars.forEachIndexed { i, (_, v) ->
                val h = (v / maxV) * size.height
                val selected = i == selectedIdx
                // Bars grow up from the bottom: a value of 500 against a maximum of 1000 fills
                // half the canvas height.
                drawRoundRect(
                    color = if (selected) Color(color) else Color(color),
                    topLeft = Offset(bw * i + bw * 0.18f, size.height - h),
                    size = Size(bw * 0.64f, h),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(bw * 0.32f, bw * 0.32f),
                    alpha = if (selected) 1f else 0.35f,
                )
            }
        }
        // Labels sit in equally weighted cells, one per bar and in the same order, so a cell's
        // index matches the bar above it.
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

// Health chart card: title row with optional subtitle, the sparkline and the axis labels below it.
@Composable
private fun SaludTarjetaGrafica(
    titulo: String,
    subtitulo: String?,
    data: List<Double>,
    lineColor: Color,
    left: String,
    right: String,
    colores: List<Color>
) {
    SaludTarjetaLimpia {
        // Bottom alignment lines up the larger title and the small subtitle at their lower edges,
        // and the weighted title keeps the subtitle at the right.
        Row(
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                text = titulo,
                color = TonoSalud.tinta,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // A null or empty subtitle is skipped entirely.
            if (!subtitulo.isNullOrEmpty()) {
                Text(
                    text = subtitulo.uppercase(),
                    color = TonoSalud.gris,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp
                )
            }
        }

        // With more than 20 values the chart switches to its dense mode
        val mostrarPuntos = data.size <= 20
        // The arguments after the modifier are positional. The fifth parameter is suave and
        // receives mostrarPuntos; the eighth is puntos and receives its negation. So a series of
        // up to 20 values is drawn as a smooth curve without dots, and a longer one as straight
        // segments with a dot on every point.
        SaludChispa(
            data,
            lineColor,
            Modifier
                .fillMaxWidth()
                .height(130.dp)
                .padding(start = 0.dp, end = 0.dp, top = 2.dp, bottom = 0.dp),
            2.0f,
            mostrarPuntos,
            6.0f,
            0.26f,
            !mostrarPuntos,
            colores
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = left, color = TonoSalud.gris, fontSize = 11.sp)
            // The weighted spacer pushes the right label to the card's right edge.
            Spacer(modifier = Modifier.weight(1f))
            Text(text = right, color = TonoSalud.gris, fontSize = 11.sp)
        }
    }
}

/** Gráfica de un objetivo de salud con selector de periodo. [titulo] se muestra a la
 *  izquierda y [etiqueta] a la derecha (con [conDias], la etiqueta es el periodo elegido).
 *  [pruebas] (opcional) son tests medidos de forma directa; se filtran por el periodo
 *  visible y se pasan a la gráfica. */
@Composable
fun SaludGraficaObjetivo(
    serie: List<JsonObject>,
    linea: JsonObject,
    objetivo: Color,
    titulo: String?,
    etiqueta: String?,
    pie: String?,
    conDias: Boolean,
    pruebas: List<PruebaGraficaVo2> = emptyList(),
    fuente1: String? = null,
    fuente2: String? = null,
) {
    val en = Idioma.en(LocalContext.current)
    // The chosen period's key survives recreation through rememberSaveable. It starts at "A", and
    // any key not found among PeriodoSalud.entries falls back to ANIO.
    var clave by rememberSaveable { mutableStateOf("A") }
    val periodo = PeriodoSalud.entries.find { it.clave == clave } ?: PeriodoSalud.ANIO
    // Rows are read once per serie. Rows lacking a parsable "t" date or a "v" number are dropped,
    // and the rest are sorted by time, so every later step can rely on ascending order.
    val datos = remember(serie) {
        serie.mapNotNull { r ->
            val t = SaludFechas.fecha(r.s("t")); val v = r.d("v")
            if (t != null && v != null) t to v else null
        }.sortedBy { it.first }
    }
    // En Todo, los puntos diarios se agrupan en medias mensuales (fechadas el día 15 a las 12 h).
    val lista = remember(clave, datos, conDias) {
        // Without conDias, the whole series is shown and the period selector is not composed.
        if (!conDias) {
            datos
        } else {
            val base = if (periodo == PeriodoSalud.TODO) {
                // year * 12 + month gives each calendar month a distinct key that grows with time,
                // so the sorted map yields the months in order. Each month becomes one point whose
                // value is the mean of its readings.
                datos.groupBy { it.first.year * 12 + it.first.monthValue }.toSortedMap()
                    .map { (_, g) -> g.first().first.withDayOfMonth(15).withHour(12) to g.map { it.second }.average() }
            } else {
                datos
            }
            // A period with a day count keeps only points at most d × 86400 seconds before the
            // last point. With d = 7, anything more than 604800 seconds before the last point is
            // dropped. A null count or an empty list keeps everything.
            val d = periodo.dias
            val fin = base.lastOrNull()?.first
            if (d != null && fin != null) base.filter { !it.first.isBefore(fin.minusSeconds((86400 * d).toLong())) } else base
        }
    }
    // Only with conDias is the right-hand label replaced by the translated name of the selected
    // period.
    val etiquetaPeriodo = if (!conDias) etiqueta else trS(
        when (periodo) {
            PeriodoSalud.SEMANA -> "7 días"; PeriodoSalud.MES -> "30 días"
            PeriodoSalud.SEIS -> "6 meses"; PeriodoSalud.ANIO -> "12 meses"
            PeriodoSalud.TODO -> "Todo"
        }
    )
    // 1 si algún valor de la serie tiene decimales, 0 si todos son enteros.
    val decimales = if (datos.any { it.second != kotlin.math.round(it.second) }) 1 else 0
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Alineado en la base de la fila.
        Row(verticalAlignment = Alignment.Bottom) {
            if (!titulo.isNullOrEmpty()) Text(titulo, fontWeight = FontWeight.Bold, fontSize = 20.sp, color = TonoSalud.tinta,
                maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            else Spacer(Modifier.weight(1f))
            if (!etiquetaPeriodo.isNullOrEmpty()) Text(
                text = etiquetaPeriodo.uppercase(), color = TonoSalud.gris, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
            )
        }
        if (conDias) {
            val claves = PeriodoSalud.entries
            // The selector's index comes from the current period. A tap stores the tapped entry's
            // key, which recomputes periodo and lista on the next composition.
            BarraSeleccion(claves.map { trS(it.clave) }, claves.indexOf(periodo)) { clave = claves[it].clave }
        }
        // Los tests directos también se filtran por el periodo seleccionado, igual que la serie.
        val pruebasVisibles = if (!conDias) pruebas else periodo.dias?.let { d ->
            lista.lastOrNull()?.let { fin ->
                val ini = fin.first.minusSeconds((d * 86400).toLong()); pruebas.filter { !it.t.isBefore(ini) }
            }
        } ?: pruebas
        // The chart needs at least two points for its time axis. pruebasVisibles were trimmed by
        // the same day window as the series, measured from the last visible point, and fall back
        // to all tests when there is no window or no series.
        if (lista.size >= 2) LienzoObjetivo(lista, linea, objetivo, decimales, en, periodo == PeriodoSalud.TODO, pruebasVisibles)
        else Text(trS("Aún no hay datos suficientes en este periodo."), color = TonoSalud.gris, fontSize = 13.sp)
        // Leyenda de las fuentes: se muestra si hay algún test, aunque no caiga en el periodo visible.
        if (pruebas.isNotEmpty()) LeyendaFuentesVo2(objetivo, fuente1, fuente2)
        // The footer is centred across the full width and omitted when it is null or empty.
        if (!pie.isNullOrEmpty()) Text(pie, color = TonoSalud.gris, fontSize = 12.5.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Tarjeta con una gráfica de columnas. Si hay [objetivo] se dibuja con su línea de meta;
 * si no, se muestran las columnas sueltas.
 */
@Composable
fun SaludColumnas(
    titulo: String?,
    valor: String?,
    datos: List<JsonObject>,
    color: Color,
    objetivo: JsonObject? = null,
    unidad: String? = null
) {
    // A header row appears when either the title or the value is present. A missing title becomes
    // an empty weighted text, so the value stays at the right edge.
    SaludTarjetaLimpia {
        if (titulo != null || valor != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    titulo ?: "",
                    modifier = Modifier.weight(1f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                if (valor != null) {
                    Text(valor, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The presence of an objetivo object alone picks the goal chart, even if its "valor" is
        // missing.
        if (objetivo != null) {
            SaludColumnasObjetivo(datos, color, objetivo, unidad)
        } else {
            SaludColumnasSueltas(datos, color)
        }
    }
}

/**
 * Plain columns in a 140 dp row. Each column fills a share of its cell's height in proportion to
 * its "valor" against the largest value, has its "etiqueta" underneath, and the last column is
 * drawn in full colour.
 */
@Composable
private fun SaludColumnasSueltas(datos: List<JsonObject>, color: Color) {
    // Máximo del conjunto; si no hay datos o no es positivo se usa 1 para no dividir por cero
    val max = datos.maxOfOrNull { d(it, "valor") ?: 0.0 }?.takeIf { it > 0.0 } ?: 1.0
    Row(
        modifier = Modifier.fillMaxWidth().height(140.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        datos.forEachIndexed { i, p ->
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Values are clamped to 2 %–100 % of the column, so zero or negative values still
                // show a sliver and nothing exceeds the row.
                val fraccion = ((d(p, "valor") ?: 0.0) / max).toFloat().coerceIn(0.02f, 1f)
                // La última columna se resalta con el color completo
                Box(
                    Modifier.fillMaxWidth()
                        .weight(fraccion, fill = true)
                        .clip(RoundedCornerShape(4.dp))
                        .background(color.copy(alpha = if (i == datos.size - 1) 1f else 0.55f))
                )
                // Inside the cell, the bar and this spacer share the height left after the label
                // by weight, roughly fraccion against 1 - fraccion. A value of 30 against a
                // maximum of 60 gives weights 0.5 and 0.5001, so the bar takes half. A full-height
                // bar needs no spacer.
                if (fraccion < 1f) {
                    Spacer(Modifier.weight(1f - fraccion + 0.0001f))
                }
                Text(
                    s(p, "etiqueta") ?: "",
                    color = TonoSalud.gris,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/** Tope del eje Y: el mayor entre valores y objetivo con un 15 % de margen, redondeado hacia arriba y nunca menor que 1. */
fun topeColumnas(valores: List<Double>, objetivo: Double?): Double =
    maxOf(ceil(maxOf(valores.maxOrNull() ?: 0.0, objetivo ?: 0.0) * 1.15), 1.0)

/**
 * Columns drawn on a single Canvas, with labels for 0 and the axis top, each column's label
 * beneath it, and a dashed goal line with its caption. The axis top comes from topeColumnas, which
 * includes the goal, so the goal line sits inside the chart.
 */
@Composable
private fun SaludColumnasObjetivo(
    datos: List<JsonObject>,
    color: Color,
    objetivo: JsonObject,
    unidad: String? = null
) {
    val en = Idioma.en(LocalContext.current)
    val sufijo = if (!unidad.isNullOrBlank()) " $unidad" else ""
    val medidor = rememberTextMeasurer()
    val verde = TonoSalud.verde
    // A goal object without "valor" counts as 0, which puts the dashed line on the baseline.
    val meta = d(objetivo, "valor") ?: 0.0
    val textoMeta = s(objetivo, "texto") ?: ""
    // Example: values 40 and 52 with a goal of 50 give tope = ceil(52 × 1.15) = 60.
    val tope = topeColumnas(datos.map { d(it, "valor") ?: 0.0 }, meta)
    Canvas(Modifier.fillMaxWidth().height(170.dp)) {
        // margenY is the left gutter kept for the Y labels, and margenX is the strip at the bottom
        // kept for the column labels. alto and ancho are the plotting height and width that
        // remain.
        val margenY = 40.dp.toPx()
        val margenX = 18.dp.toPx()
        val alto = size.height - margenX
        val ancho = size.width - margenY
        val estiloEje = TextStyle(color = TonoSalud.gris, fontSize = 10.sp)

        // Etiquetas del eje Y: cero y tope
        for (v in listOf(0.0, tope)) {
            // 0 maps to y = alto and tope maps to y = 0. Each label is centred vertically on its
            // level and printed rounded to an integer, followed by the unit suffix.
            val y = alto - (v / tope * alto).toFloat()
            val etiqueta = medidor.measure(v.roundToInt().toString() + sufijo, estiloEje)
            drawText(etiqueta, topLeft = Offset(0f, y - etiqueta.size.height / 2f))
        }

        val hueco = 6.dp.toPx()
        // Columns share the width left after the gaps. At a density of 1, with ancho 300 px, 5
        // columns and 6 dp gaps, each column is (300 − 24) / 5 = 55.2 px. An empty list divides by
        // 1 and then draws nothing.
        val anchoColumna = (ancho - hueco * (datos.size - 1)) / datos.size.coerceAtLeast(1)
        datos.forEachIndexed { i, p ->
            val alturaColumna = ((d(p, "valor") ?: 0.0) / tope * alto).toFloat()
            // Heights use the same scale as the axis labels, so a value equal to tope reaches the
            // top. Each column starts after the gutter and after i column widths plus gaps.
            val x = margenY + i * (anchoColumna + hueco)
            drawRoundRect(
                color = color.copy(alpha = if (i == datos.size - 1) 1f else 0.55f),
                topLeft = Offset(x, alto - alturaColumna),
                size = Size(anchoColumna, alturaColumna),
                cornerRadius = CornerRadius(4.dp.toPx())
            )
            // Labels are centred under their column, 2 dp below the baseline.
            val etiqueta = medidor.measure(s(p, "etiqueta") ?: "", estiloEje)
            drawText(
                etiqueta,
                topLeft = Offset(x + (anchoColumna - etiqueta.size.width) / 2f, alto + 2.dp.toPx())
            )
        }

        // Línea de la meta
        val yMeta = alto - (meta / tope * alto).toFloat()
        // The goal line starts at the gutter and runs to the canvas edge, with 8 px dashes and 6
        // px gaps.
        drawLine(
            color = verde,
            start = Offset(margenY, yMeta),
            end = Offset(size.width, yMeta),
            strokeWidth = 2.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))
        )
        // A blank goal text falls back to a localised default. The caption is drawn just above the
        // line, starting at the gutter.
        val rotulo = medidor.measure(
            textoMeta.ifBlank { if (en) "Goal" else "Objetivo" },
            TextStyle(color = verde, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        )
        drawText(rotulo, topLeft = Offset(margenY, yMeta - rotulo.size.height - 2.dp.toPx()))
    }
}

// Aro de sueño: caja con borde y un lienzo con el arco, la marca del objetivo y los textos.
@Composable
fun SaludAroSueno(
    valor: String,
    unidad: String,
    /** Fracción del aro que se rellena (0–1). `null` = sin datos: solo aro gris. */
    progreso: Double?,
    diametro: Dp = 184.dp,
    altoBarra: Dp = 212.dp,
    /** Paleta del progreso. */
    tono: TonosAro = TonosAro.Sueno,
    /** Fracción 0–1 de la marca del objetivo. `null` = sin objetivo definido. */
    marca: Double? = null,
    /** Nota junto a la marca (p. ej. «Meta · 7h 30m»). `null` = sin etiqueta. */
    etiqueta: String? = null,
    /** Objetivo cumplido: cambia la paleta del aro y el color de la marca y de su nota. */
    esCumplido: Boolean = false,
) {
    val medidor = rememberTextMeasurer()
    val forma = RoundedCornerShape(22.dp)
    // Cumplido sustituye la paleta del tono por la de objetivo cumplido.
    val aroAmbar = if (esCumplido) TonosAro.Cumplido else tono
    // Tolerante a basura: un valor no finito cuenta como 0 y se limita al mínimo visible.
    val progresoSeguro = progreso?.let { (if (it.isFinite()) it else 0.0).coerceIn(0.02, 1.0) }
    val unidadLimpia = unidad.trS()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(altoBarra)
            .clip(forma)
            .background(Color.White)
            .border(1.dp, Color(0x0F000000), forma),
        contentAlignment = Alignment.Center,
    ) {
        // Angles run clockwise from three o'clock, so 90° points straight down. The ring spans
        // 312° and leaves a 48° gap centred at the bottom: semiAngulo is 24°, and the arc starts
        // at 114° and ends at 426°, which is 66°.
        Canvas(modifier = Modifier.size(diametro)) {
            // The stroke is 13.3 % of the canvas side, and the radius is measured to the stroke
            // centre, so the outer edge just touches the canvas. At 184 dp that is about 24.5 dp
            // of stroke and a 79.8 dp radius.
            val grosor = size.minDimension * 0.133f
            val radio = (size.minDimension - grosor) / 2f
            val centro = Offset(size.width / 2f, size.height / 2f)
            val semiAngulo = (360f - 312f) / 2f
            val inicio = 90f + semiAngulo

            // oferta draws the full grey track. It is called before everything else, so the
            // progress and the marks paint over it.
            fun oferta() = drawArc(
                color = Color(0xFFE6E5EB),
                startAngle = inicio,
                sweepAngle = 312f,
                useCenter = false,
                topLeft = Offset(centro.x - radio, centro.y - radio),
                size = Size(radio * 2f, radio * 2f),
                style = Stroke(width = grosor, cap = StrokeCap.Round),
            )

            oferta()

            // Progreso en gradiente; el giro hace que el gradiente empiece donde empieza el aro.
            progresoSeguro?.let { fraccion ->
                val paradas = aroAmbar.hecho.mapIndexed { i, color ->
                    (i.toFloat() / (aroAmbar.hecho.size - 1)) * (312f * fraccion.toFloat() / 360f) to color
                } + (1f to aroAmbar.hecho.first())
                // The stops spread the tone's colours evenly over the fraction of the full circle
                // that the progress covers, and a final stop at 1 goes back to the first colour.
                // With three colours and progreso 0.5, the progress spans 156°/360° ≈ 0.433,
                // giving stops at 0, 0.217 and 0.433. Rotating by inicio lines up the sweep
                // gradient's zero angle with the arc's start, so the first colour sits at the
                // start of the progress.
                rotate(inicio, centro) {
                    drawArc(
                        brush = Brush.sweepGradient(colorStops = *paradas.toTypedArray(), center = centro),
                        startAngle = 0f,
                        sweepAngle = (312f * fraccion).toFloat(),
                        useCenter = false,
                        topLeft = Offset(centro.x - radio, centro.y - radio),
                        size = Size(radio * 2f, radio * 2f),
                        style = Stroke(width = grosor, cap = StrokeCap.Round),
                    )
                }
            }

            // Marca del objetivo, por encima del gris y del progreso.
            if (marca != null) {
                // The goal mark uses the same angular scale as the progress: marca 0.8 lands at
                // 114° + 0.8 × 312° = 363.6°.
                val grados = inicio + marca.coerceIn(0.0, 1.0).toFloat() * 312f
                val rad = Math.toRadians(grados.toDouble())
                val cianoacrilato = if (esCumplido) Color(0xFF2E9E4F) else Color(0xFF34A853)
                // Barrita que cruza el aro en dirección radial.
                val anchoMarca = maxOf(3.dp.toPx(), grosor * 0.2f)
                // The mark is 95 % of the stroke long, and as wide as the larger of 3 dp and 20 %
                // of the stroke.
                val largoMarca = grosor * 0.95f
                // The bar is built upright around its point and rotated by the angle plus 90°.
                // That turns its long side along the radius, so it crosses the ring.
                rotate(
                    grados + 90f,
                    Offset(
                        centro.x + radio * cos(rad).toFloat(),
                        centro.y + radio * sin(rad).toFloat(),
                    ),
                ) {
                    val pos = Offset(
                        centro.x + radio * cos(rad).toFloat(),
                        centro.y + radio * sin(rad).toFloat(),
                    )
                    drawRoundRect(
                        color = cianoacrilato,
                        topLeft = Offset(pos.x - anchoMarca / 2f, pos.y - largoMarca / 2f),
                        size = Size(anchoMarca, largoMarca),
                        cornerRadius = CornerRadius(anchoMarca / 2f),
                    )
                }
                // Etiqueta de la meta junto a la marca — el objetivo explicado en una línea.
                etiqueta?.let { nota ->
                    val distancia = radio + grosor * 0.50f + 11.dp.toPx()
                    // The note is centred on a point half a stroke plus 11 dp beyond the ring's
                    // centre line, at the mark's angle, so it sits just outside the ring.
                    val bloque = medidor.measure(
                        text = nota,
                        style = TextStyle(
                            color = Color(0xFF2E9E4F),
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    drawText(
                        bloque,
                        topLeft = Offset(
                            centro.x + distancia * cos(rad).toFloat() - bloque.size.width / 2,
                            centro.y + distancia * sin(rad).toFloat() - bloque.size.height / 2,
                        ),
                    )
                }
            } else {
                // Sin objetivo definido: mantenemos la señal de «configuración pendiente».
                val anchoMarca = maxOf(2.5.dp.toPx(), grosor * 0.16f)
                // With no goal, a shorter bar is drawn at the top of the ring. It stays upright,
                // which is already radial at that position.
                val largoMarca = grosor * 0.57f
                val esquina = CornerRadius(anchoMarca / 2f, anchoMarca / 2f)
                drawRoundRect(
                    color = Color(0xFFACB1D2),
                    topLeft = Offset(centro.x - anchoMarca / 2f, centro.y - radio - largoMarca / 2f),
                    size = Size(anchoMarca, largoMarca),
                    cornerRadius = esquina,
                )
            }

            // Tirador: sombra suave + disco blanco donde termina el arco de progreso.
            progresoSeguro?.let { fraccion ->
                val ang = Math.toRadians(inicio + 312f * fraccion)
                // The handle sits on the ring's centre line at the end of the progress, using the
                // same clamped fraction as the arc. Its shadow is slightly larger and half a dp
                // lower.
                val tirador = Offset(
                    centro.x + radio * cos(ang).toFloat(),
                    centro.y + radio * sin(ang).toFloat(),
                )
                drawCircle(Color(0x2E000000), radius = grosor * 0.33f, center = tirador + Offset(0f, 0.5.dp.toPx()))
                drawCircle(Color.White, radius = grosor * 0.325f, center = tirador)
            }

            // anchoCaja is the space inside the ring, the side minus both strokes, and it bounds
            // the unit label's width.
            val anchoCaja = size.minDimension - grosor * 2f
            // The font size is 25 % of the canvas side, converted from px to sp by dividing out
            // density and fontScale. The number therefore scales with the ring and ignores the
            // user's font scale: at 184 dp it renders as 46 dp text. Without progress, it is drawn
            // in a faded grey.
            val estilogrande = TextStyle(
                color = if (progresoSeguro == null) Color(0xFF747881).copy(alpha = 0.55f) else aroAmbar.cifra,
                fontSize = (size.minDimension * 0.250f / density / fontScale).sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.5).sp,
            )
            val numero = medidor.measure(valor, estilogrande)
            // The number is centred horizontally and nudged up by 2.6 % of the side from the
            // centre.
            drawText(
                numero,
                topLeft = Offset(
                    centro.x - numero.size.width / 2,
                    centro.y - size.minDimension * 0.026f - numero.size.height / 2,
                ),
            )
            // The unit appears in uppercase on a single line, capped at 86 % of anchoCaja and
            // centred 14.5 % of the side below the centre. A unit that is empty after translation
            // is skipped.
            if (unidadLimpia.isNotEmpty()) {
                val etiqueta = medidor.measure(
                    text = unidadLimpia.uppercase(),
                    style = TextStyle(
                        color = Color(0xFF747881),
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.6.sp,
                    ),
                    maxLines = 1,
                    constraints = Constraints(maxWidth = (anchoCaja * 0.86f).toInt()),
                )
                drawText(
                    etiqueta,
                    topLeft = Offset(
                        centro.x - etiqueta.size.width / 2,
                        centro.y + size.minDimension * 0.145f - etiqueta.size.height / 2,
                    ),
                )
            }
        }
    }
}

/**
 * Sleep header: turns a JSON summary into a minute count, a ring fraction and a goal mark for
 * SaludAroSueno, with a caption below.
 */
@Composable
fun SaludCabeceraSueno(h: JsonObject) {
    // Sin "minutos", se derivan de "valor" en formato "H:MM".
    val minutosContados = d(h, "minutos")
        ?: run {
            // Example: "7:45" gives 465 minutes. Anything that is not exactly two integer parts
            // gives null, which shows the no-data ring.
            val partes = (s(h, "valor") ?: "").split(":")
            val hh = partes.getOrNull(0)?.trim()?.toIntOrNull()
            val mm = partes.getOrNull(1)?.trim()?.toIntOrNull()
            if (partes.size == 2 && hh != null && mm != null) (hh * 60 + mm).toDouble() else null
        }
    // A missing or non-positive goal becomes 480 minutes. escalaMin, the minutes at which the ring
    // is full, stays null when it is missing or non-positive.
    val objetivoMin = d(h, "objetivoMin")?.takeIf { it > 0.0 } ?: 480.0
    val escalaMin = d(h, "escalaMin")?.takeIf { it > 0.0 }
    // Counts below one minute are treated as no data; the rest are rounded to whole minutes.
    val minutosInt = minutosContados?.takeIf { it >= 1.0 }?.let { Math.round(it).toInt() }
    // Relleno del aro: sobre la escala si la hay, si no sobre el objetivo.
    val fraccionVivo = minutosInt?.let { min ->
        val dur = min.toDouble()
        // With escalaMin 600, 465 minutes fill 0.775 of the ring; without a scale they fill 465 /
        // 480 ≈ 0.969. Fractions over 1 are clamped inside SaludAroSueno.
        if (escalaMin != null) dur / escalaMin else dur / objetivoMin
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // valor prints the hours and zero-padded minutes, so 465 becomes "7:45", or a dash when
        // there is no data. With a scale of 600, the goal mark is at 480 / 600 = 0.8, and the ring
        // switches to TonosAro.Cumplido once the minutes reach objetivoMin.
        SaludAroSueno(
            valor = minutosInt?.let { "${it / 60}:${"%02d".format(it % 60)}" } ?: "—",
            unidad = "horas de sueño",
            progreso = fraccionVivo,
            // La marca y el texto del objetivo sólo existen con escala.
            marca = if (escalaMin != null) (objetivoMin / escalaMin).coerceIn(0.0, 1.0) else null,
            etiqueta = if (escalaMin != null) s(h, "objetivoTexto") else null,
            esCumplido = escalaMin != null && (minutosInt ?: 0).toDouble() >= objetivoMin,
        )
        // The caption keeps a fixed 18 dp height, so the header's size does not change with its
        // text.
        Text(
            text = mayusculaInicial(s(h, "etiqueta") ?: ""),
            fontSize = 14.5.sp,
            color = TonoSalud.pizarra,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.height(18.dp),
        )
    }
}

/**
 * Half-circle gauge read from a JSON object. It draws a faint track, the value arc, a dot at the
 * target, the range ends under the arc, and a translucent card in the middle with the main text
 * and label. The value arc uses TonoSalud.verde when "alcanzado" is true and TonoSalud.rojo
 * otherwise. The "perfil" line and the "rotulo: objetivoTexto" line follow below.
 */
@Composable
fun SaludMedidor(m: JsonObject, gaugeSize: Dp = 296.dp) {
    val measurer = rememberTextMeasurer()
    val color = if (b(m, "alcanzado")) TonoSalud.verde else TonoSalud.rojo
    val verde = TonoSalud.verde
    // Missing bounds default to 0 and 1. A range where max is not above min puts every value at 0.
    val min = d(m, "min") ?: 0.0
    val max = d(m, "max") ?: 1.0

    // Position of a value inside [min, max] as a fraction clamped to 0..1
    fun fr(v: Double): Double = if (max > min) ((v - min) / (max - min)).coerceIn(0.0, 1.0) else 0.0

    // Example: with min 0 and max 100, a value of 40 gives 0.4 and a target of 75 gives 0.75.
    // Values outside the range are pinned to the ends.
    val valor = fr(d(m, "valor") ?: 0.0)
    val objetivo = fr(d(m, "objetivo") ?: 0.0)

    Column(
        Modifier.fillMaxWidth().padding(top = 30.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The outer box is only 0.8 of the gauge tall, since the half circle uses the top part of
        // its square. The square is required at full size and the Canvas at 1.3×, which lets the
        // stroke and the end labels extend past the square instead of being squeezed by the
        // layout.
        Box(Modifier.fillMaxWidth().height(gaugeSize * 0.8f)) {
            Box(
                Modifier.align(Alignment.TopCenter).requiredSize(gaugeSize),
                contentAlignment = Alignment.Center
            ) {
                Canvas(Modifier.requiredSize(gaugeSize * 1.3f)) {
                    // The arc is sized by gaugeSize, not by the larger Canvas, and centred in it,
                    // so the extra 30 % acts as margin.
                    val diameter = gaugeSize.toPx()
                    val stroke = diameter * 0.1f
                    val radius = diameter / 2f
                    val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
                    val arcSize = Size(diameter, diameter)

                    // Track and filled part of the range, from left to right over the top
                    drawArc(
                        color = color.copy(alpha = 0.15f),
                        startAngle = 180f,
                        sweepAngle = 180f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Round)
                    )
                    // The value arc starts at 180°, the left end, and sweeps clockwise over the
                    // top; a fraction of 0.4 sweeps 72°.
                    drawArc(
                        color = color,
                        startAngle = 180f,
                        sweepAngle = (180.0 * valor).toFloat(),
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Round)
                    )

                    // Target marker on the arc
                    val angle = Math.toRadians(180.0 + 180.0 * objetivo)
                    // The target dot sits on the arc's centre line at 180° + 180° × objetivo, so
                    // 0.75 gives 315°, up and to the right. Its radius is 60 % of the stroke.
                    drawCircle(
                        color = verde,
                        radius = stroke * 0.6f,
                        center = Offset(
                            center.x + radius * cos(angle).toFloat(),
                            center.y + radius * sin(angle).toFloat()
                        )
                    )

                    // Range limits under both ends of the arc
                    fun etiqueta(v: Double): String =
                        if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
                    val style = TextStyle(color = TonoSalud.gris, fontSize = 12.sp)
                    // Bound labels use the raw min and max, not the fractions. Whole numbers drop
                    // their decimal part, so 10.0 becomes "10", and other numbers use Double's
                    // default text.
                    val minLayout = measurer.measure(etiqueta(d(m, "min") ?: 0.0), style)
                    val maxLayout = measurer.measure(etiqueta(d(m, "max") ?: 1.0), style)
                    // Each label is centred horizontally on an arc end and placed one stroke width
                    // below the canvas centre, under the rounded end caps.
                    drawText(
                        minLayout,
                        topLeft = Offset(topLeft.x - minLayout.size.width / 2f, center.y + stroke)
                    )
                    drawText(
                        maxLayout,
                        topLeft = Offset(topLeft.x + diameter - maxLayout.size.width / 2f, center.y + stroke)
                    )
                }
                val shape = RoundedCornerShape(24.dp)
                // The card is shifted 5 % down and sized at 56 % × 40 % of the gauge, so it sits
                // inside the half circle. Its main text is 25 % of the gauge's dp value, which is
                // 74 sp at the default 296 dp.
                Column(
                    Modifier
                        .offset(y = gaugeSize * 0.05f)
                        .size(gaugeSize * 0.56f, gaugeSize * 0.4f)
                        .clip(shape)
                        .background(Color.White.copy(alpha = 0.72f))
                        .border(1.dp, Color.White.copy(alpha = 0.7f), shape),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        s(m, "texto") ?: "",
                        color = color,
                        fontSize = (gaugeSize.value * 0.25f).sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-1).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        s(m, "etiqueta") ?: "",
                        color = TonoSalud.pizarra,
                        fontSize = 19.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
        Text(s(m, "perfil") ?: "", color = TonoSalud.gris, fontSize = 17.sp)
        // Both parts fall back to empty text, so the colon is printed even when rotulo is missing.
        Text(
            (s(m, "rotulo") ?: "") + ": " + (s(m, "objetivoTexto") ?: ""),
            color = verde,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Alpha for the faint, full-length track under the gradient arc in drawMedidor.
 */
private const val RING_TRACK_ALPHA = 0.06f

// ── Medidor con degradado ─────────────────────────────────────────────────────

/** Dibuja el medidor: arco de 240° con degradado verde, una marca en la punta del
 *  progreso, el texto de objetivo junto a esa punta y una bola indicadora en la
 *  posición de progresoAguja. */
fun DrawScope.drawMedidor(
    grosor: Dp,
    color: Color,
    progreso: Double,
    textMeasurer: TextMeasurer,
    data: JsonObject,
    progresoAguja: Double,
    colorStroke: Color,
) {
    // Punto del arco a la fracción `progreso` del recorrido y a distancia `r` del centro
    fun punto(start: Float, span: Float, center: Offset, progreso: Double, r: Float): Offset {
        // The point lies at start + progreso × span degrees, clockwise from three o'clock, on a
        // circle of radius r around center.
        val a = Math.toRadians((start + progreso * span).toDouble())
        return Offset(center.x + cos(a).toFloat() * r, center.y + r * sin(a).toFloat())
    }

    val cx = size.width / 2f
    val cy = size.height / 2f
    val gapDeg = 120f
    // The 120° gap is centred at the bottom, so the arc runs 240° from 150°, at the lower left,
    // over the top to 30°, at the lower right. A fraction of 0.5 lands at 270°, straight up.
    val spanTotal = 360f - gapDeg          // 240°
    val start = gapDeg / 2f + 90f          // 150°
    // grosor is used as the gauge's overall size. The stroke is 12.5 % of it, and rr, the radius
    // to the stroke centre, is half of what remains. With 190 dp, the stroke is about 23.8 dp and
    // rr is about 83.1 dp.
    val r = grosor.toPx()
    val stroke = r * 0.125f
    val rr = (r - stroke) / 2f

    // Resplandor radial de fondo
    drawCircle(
        brush = Brush.radialGradient(
            listOf(color.copy(alpha = 0.13f), color.copy(alpha = 0f)),
            center = Offset(cx, cy), radius = r * 0.66f,
        ),
        radius = r * 0.66f,
        center = Offset(cx, cy),
    )
    // Pista tenue
    drawArc(
        color = color.copy(alpha = RING_TRACK_ALPHA),
        startAngle = start, sweepAngle = spanTotal, useCenter = false,
        topLeft = Offset(cx - rr, cy - rr), size = Size(rr * 2f, rr * 2f),
        style = Stroke(width = stroke * 1.5f, cap = StrokeCap.Round),
    )

    // Arco con degradado verde: el sweepGradient empieza en 0°, así que se gira el
    // lienzo hasta el inicio del arco para que el degradado siga el recorrido.
    withTransform({ rotate(start, Offset(cx, cy)) }) {
        // The gradient runs from 0 to 0.6667 of the turn, which is 240/360, so after the rotation
        // it spans exactly the arc's length. The arc is always drawn in full; progress shows only
        // through the tip and the ball.
        drawArc(
            brush = Brush.sweepGradient(
                0f to Color(0xFFA3E3B8), 0.6666667f to Color(0xFF6ECF87),
                center = Offset(cx, cy),
            ),
            startAngle = 0f, sweepAngle = spanTotal, useCenter = false,
            topLeft = Offset(cx - rr, cy - rr), size = Size(rr * 2f, rr * 2f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }

    // Punta apuntando en el sentido del progreso (debajo del stroke redondeado)
    val tipAngle = (start + progreso * spanTotal).toFloat()
    // The tip sits 18 % of the stroke beyond rr, just outside the centre line. Its rounded bar is
    // rotated by the angle plus 90°, so its long side runs along the radius.
    val tip = punto(start, spanTotal, Offset(cx, cy), progreso, rr + stroke * 0.18f)
    withTransform({ rotate(tipAngle + 90f, pivot = tip) }) {
        // The tip is as wide as the larger of 4 dp and 17 % of the stroke, and 90 % of the stroke
        // long.
        val tw = maxOf(4.dp.toPx(), stroke * 0.17f)
        val th = stroke * 0.9f
        drawRoundRect(
            color = color,
            topLeft = Offset(tip.x - tw / 2f, tip.y - th / 2f),
            size = Size(tw, th),
            cornerRadius = CornerRadius(tw / 2f),
        )
    }

    // Texto de objetivo por fuera del arco, centrado en el punto del progreso
    val topPt = punto(start, spanTotal, Offset(cx, cy), progreso, rr + stroke * 0.5f + 22.dp.toPx())
    // The goal text is centred on a point half a stroke plus 22 dp outside the centre line, at the
    // tip's angle, so it follows the tip around the arc.
    val topText = textMeasurer.measure(
        data.s("objetivoTexto") ?: "",
        TextStyle(color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
    )
    drawText(topText, topLeft = Offset(topPt.x - topText.size.width / 2, topPt.y - topText.size.height / 2))

    // Aguja: bola sobre el arco en la posición de progresoAguja
    val pt = punto(start, spanTotal, Offset(cx, cy), progresoAguja, rr)
    // The ball uses its own fraction, progresoAguja, separate from the tip. It is drawn in three
    // layers, each covering the one before: a shadow 1 dp lower, a white halo 3.5 dp wider than
    // the ball, and then the coloured ball, whose radius is 31 % of the stroke.
    val ballR = stroke * 0.31f
    // sombra leve del punto
    drawCircle(color = Color(0x33000000), radius = ballR + 3.5.dp.toPx(),
        center = pt + Offset(0f, 1.dp.toPx()))
    drawCircle(color = Color.White, radius = ballR + 3.5.dp.toPx(), center = pt)
    drawCircle(color = colorStroke, radius = ballR, center = pt)
}

// ── Anillos de actividad ──────────────────────────────────────────────────────

@Composable
fun SaludAnillosActividad(a: JsonObject, abrir: (String) -> Unit) {
    val en = Idioma.en(LocalContext.current)
    // The ring list is copied into a mutable list, so the step ring can be inserted without
    // touching the source JSON.
    val anillos: MutableList<JsonObject> = a.objs("anillos").toMutableList()

    val anilloPasos = a.o("anilloPasos")

    // El anillo de pasos va en segunda posición (o primera si la lista está vacía)
    if (anilloPasos != null) {
        // minOf(1, size) inserts the step ring at index 1, after the first ring, or at 0 when the
        // list is empty, where index 1 would be out of range.
        anillos.add(minOf(1, anillos.size), anilloPasos)
    }

    // pintado starts false and is switched on by the effect after the first composition, so the
    // animation target moves from 0 to 1 and every ring arc grows over 700 ms. It is a plain
    // remember, so leaving and re-entering composition replays the animation.
    var pintado by remember { mutableStateOf(false) }

    // Tras la primera composición se activa para animar los anillos desde 0
    LaunchedEffect(Unit) { pintado = true }

    // The State itself, not its value, is passed to the content, and the Canvas reads its value
    // while drawing.
    val anim = animateFloatAsState(if (pintado) 1f else 0f, tween(700), label = "anillos")
    val sesionId = a.s("sesionAbiertaId")
    // The click handler is kept across recompositions and rebuilt only when the session id or
    // abrir changes. It opens "/entrenar", or the open session's route when "sesionAbiertaId" is
    // present.
    val al = remember(sesionId, abrir) {
        {

            val ruta = if (sesionId == null) "/entrenar" else "/entrenar/sesion/$sesionId"

            abrir(ruta)
        }
    }

    // SaludTarjetaHoy receives the handler as its second argument.
    SaludTarjetaHoy(null, al) {
        SaludAnillosActividadContenido(anillos, anim, a, sesionId, en)
    }
}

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
                // Rings are spaced by cellPx and stroked sw wide. Both are smaller when there are
                // more than three rings, so the innermost ring still fits.
                val cellPx = (if (rings.size > 3) 28 else 36).dp.toPx()
                val sw = (if (rings.size > 3) 12 else 14).dp.toPx()
                val center = Offset(size.width / 2f, size.height / 2f)
                rings.forEachIndexed { i, ring ->
                    val color = colorSalud(s(ring, "color"))
                    // Ring i's radius is measured to its stroke centre, and index 0 is the
                    // outermost ring. With three rings, 36 dp steps and 14 dp strokes give 59, 41
                    // and 23 dp. With four rings, 28 dp steps and 12 dp strokes give 60, 46, 32
                    // and 18 dp.
                    val r = (132.dp.toPx() - i * cellPx - sw) / 2f
                    val obj = d(ring, "objetivo") ?: 0.0
                    // Progress is valor / objetivo, capped at 1. A missing or zero goal leaves
                    // only the faint track.
                    val pct = if (obj > 0) min(1.0, (d(ring, "valor") ?: 0.0) / obj) else 0.0
                    drawCircle(color.copy(alpha = 0.18f), r, center, style = Stroke(sw))
                    if (pct > 0) {
                        // Arcs start at −90°, the top, and sweep clockwise, scaled by the
                        // animation; 0.75 sweeps 270° once the animation is complete.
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
                // One legend row per ring, in the same order as the drawing, each with a small
                // target icon that highlights ring i.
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
                            // Values and goals are truncated to integers before formatting.
                            val valor = (d(ring, "valor") ?: 0.0).toInt()
                            val objetivo = (d(ring, "objetivo") ?: 0.0).toInt()
                            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Valor/objetivo y, si hay objetivo, el porcentaje en gris.
                                Text(
                                    "${milesSalud(valor, en)}/${milesSalud(objetivo, en)}",
                                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis
                                )
                                // Example: 7500 of 10000 shows "75 %". The percentage is rounded
                                // and is not capped like the arc, so it can go past 100.
                                if (objetivo > 0) Text(
                                    "\u00B7 ${Math.round(valor * 100.0 / objetivo)} %",
                                    color = TonoSalud.gris2, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
                // The workouts line is drawn in a different colour and in semibold when there is
                // an open session id.
                val entrenos = s(actividad, "entrenos") ?: ""
                if (entrenos.isNotEmpty()) {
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
                // The floors bar is the row's third element, after the legend, and it grows with
                // the same animation value.
                val pisos = o(actividad, "pisos")
                if (pisos != null) {
                    BarraPisos(d(pisos, "valor")?.toInt() ?: 0, d(pisos, "meta")?.toInt() ?: 0, progress.value)
                }
            }
    }

// Diana de anillos concéntricos; el anillo de índice [colocados] se resalta con [color].
@Composable
private fun Diana(colocados: Int, total: Int, color: Color) {
    Canvas(Modifier.size(18.dp)) {
        // Los anillos encogen hacia dentro; con más de 3 anillos el paso es menor.
        val n = total
        for (i in 0 until n) {
            // Diameters shrink inwards from 17 dp by 5.5 dp per ring, or by 4.2 dp with more than
            // three rings. That gives 17, 11.5 and 6 dp for three rings, and 17, 12.8, 8.6 and 4.4
            // dp for four, following the main canvas's order with index 0 outermost.
            val d = (17f - i * (if (n > 3) 4.2f else 5.5f)).dp.toPx()
            val c = if (i == colocados) color else Color(0xFFDBDBDB)
            // The highlighted ring is drawn in colour with a 2.6 dp stroke; the others are light
            // grey at 1.6 dp.
            drawCircle(color = c, radius = d / 2, style = Stroke(width = if (i == colocados) 2.6.dp.toPx() else 1.6.dp.toPx()))
        }
    }
}

@Composable
private fun BarraPisos(colocados: Int, total: Int, alturaPx: Float) {
    val colorPaso = Color(0xFF5CA8F0)
    // colocados is the count shown and total is the goal. The fraction is capped at 1 and is 0
    // without a goal. alturaPx carries the rings' 0–1 animation value, which scales the fill.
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
            // The fill is 78 dp × fraction × animation tall, but never under 12 dp, so a pill
            // always shows; 6 of 10, fully animated, gives 46.8 dp. The parent box aligns it to
            // the bottom.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(maxOf(12f, 78f * pct * alturaPx).dp)
                    .clip(RoundedCornerShape(50))
                    .background(Brush.verticalGradient(listOf(colorPaso, Color(0xFF3380F2)))),
            )
        }
        Text("$colocados", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The translated pattern is formatted with the goal, so the translation must keep its %d
        // for the number to appear.
        Text(
            String.format(trS("de %d"), total),
            color = TonoSalud.gris2, fontSize = 9.sp, fontWeight = FontWeight.Medium,
        )
    }
}

// Dibuja la serie con su franja y línea de objetivo, la última medida y las pruebas marcadas.
private fun DrawScope.drawLienzoObjetivo(
    lo: Double, hi: Double, measurer: TextMeasurer, en: Boolean, valorObjetivo: Double, colorObjetivo: Color,
    fromBottom: Boolean, valido: List<Pair<ZonedDateTime, Double>>, colorLinea: Color, objetivo: JsonObject,
    colorUltima: Color, ultima: Pair<ZonedDateTime, Double>, dec: Int, puntos: List<PruebaGraficaVo2>,
    etiquetaInicio: String, etiquetaFin: String, start: Double, end: Double
) {
    // The plot rect leaves a 34 dp gutter on the left for the value labels, 6 dp at the top and
    // right, and 22 dp at the bottom for the first and last dates.
    val rect = Rect(34.dp.toPx(), 6.dp.toPx(), size.width - 6.dp.toPx(), size.height - 22.dp.toPx())
    val label = TextStyle(color = TonoSalud.gris, fontSize = 12.sp)
    // Grid lines use a rounded step of about a quarter of the range, starting at the first
    // multiple of the step at or above lo. Example: lo 38.2 and hi 51.8 give 13.6 / 4 = 3.4, which
    // rounds to 5, so lines are drawn at 40, 45 and 50.
    val step = pasoBonito((hi - lo) / 4)
    var t = ceil(lo / step) * step
    // The 1e-9 tolerance keeps a line that falls exactly on hi after repeated additions.
    while (t <= hi + 1e-9) {
        val y = rect.top + rect.height * (1 - (t - lo) / (hi - lo)).toFloat()
        drawLine(Color(0x1A000000), Offset(rect.left, y), Offset(rect.right, y), strokeWidth = 0.5.dp.toPx())
        // Grid labels use cifraSalud's automatic decimals and are right-aligned 6 dp left of the
        // plot.
        val lm = measurer.measure(cifraSalud(t, en), label)
        drawText(lm, topLeft = Offset(rect.left - lm.size.width - 6.dp.toPx(), y - lm.size.height / 2))
        t += step
    }
    val yObj = yPos(rect, lo, hi, valorObjetivo)
    // The goal band shades from the goal line down to the bottom when fromBottom is set, and from
    // the top down to the goal line otherwise.
    drawRect(color = colorObjetivo.copy(alpha = 0.10f), topLeft = if (fromBottom) Offset(rect.left, yObj) else Offset(rect.left, rect.top), size = Size(rect.width, if (fromBottom) rect.bottom - yObj else yObj - rect.top))
    val pts = valido.map { (tt, v) -> Offset(xPos(rect, start, end, tt), yPos(rect, lo, hi, v)) }
    // The fill is closed against a rect narrowed to the first and last points' x, so it drops
    // straight down under the ends of the curve instead of running to the plot's corners. Its
    // gradient fades over the plot's height.
    drawPath(trazo(pts, true, true, Rect(pts.first().x, rect.top, pts.last().x, rect.bottom)), Brush.verticalGradient(listOf(colorLinea.copy(alpha = 0.16f), colorLinea.copy(alpha = 0.02f)), rect.top, rect.bottom))
    drawPath(trazo(pts, true, false, rect), colorLinea, style = Stroke(2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    // Dots mark every point only when there are at most 14 of them.
    if (valido.size <= 14) pts.forEach { drawCircle(colorLinea, 2.6.dp.toPx(), it) }
    drawLine(colorObjetivo, Offset(rect.left, yObj), Offset(rect.right, yObj), strokeWidth = 1.6.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()), 0f))
    val lt = measurer.measure(objetivo.s("texto") ?: "", TextStyle(color = colorObjetivo, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
    // The goal caption is right-aligned just above the dashed line.
    drawText(lt, topLeft = Offset(rect.right - lt.size.width, yObj - lt.size.height - 3.dp.toPx()))
    val ult = pts.last()
    drawCircle(colorUltima, 5.dp.toPx(), ult)
    val ll = measurer.measure(cifraSalud(ultima.second, en, dec), TextStyle(color = colorUltima, fontSize = 14.sp, fontWeight = FontWeight.Bold))
    // The last value is printed with the series' decimals above its dot, centred on it but pulled
    // left so it never passes the plot's right edge.
    drawText(ll, topLeft = Offset(min(ult.x - ll.size.width / 2, rect.right - ll.size.width), ult.y - ll.size.height - 7.dp.toPx()))
    puntos.forEach { p ->
        val frac = (p.t.toEpochSecond() - start) / (end - start)
        // Tests are placed in time with the same formula as xPos, and on the shared value scale
        // through yPos.
        val px = Offset(rect.left + rect.width * frac.toFloat(), yPos(rect, lo, hi, p.v))
        drawCircle(Color.White, 6.5.dp.toPx(), px)
        drawCircle(colorObjetivo, 5.dp.toPx(), px)
        val t1 = measurer.measure(p.texto, TextStyle(color = TonoSalud.tinta, fontSize = 13.sp, fontWeight = FontWeight.Bold))
        val t2 = measurer.measure(p.fecha, TextStyle(color = TonoSalud.gris, fontSize = 10.5.sp))
        val wb = max(t1.size.width, t2.size.width).toFloat()
        // The two-line label block is as wide as its wider line and clamped between the plot's
        // left and right edges. It goes above the dot, unless that would start above the canvas,
        // in which case it goes 9 dp below.
        val left0 = min(max(px.x - wb / 2, rect.left), rect.right - wb)
        var y0 = px.y - t1.size.height - t2.size.height - 9.dp.toPx()
        if (y0 < 0f) y0 = px.y + 9.dp.toPx()
        drawText(t1, topLeft = Offset(left0 + (wb - t1.size.width) / 2, y0))
        drawText(t2, topLeft = Offset(left0 + (wb - t2.size.width) / 2, y0 + t1.size.height))
    }
    val st = TextStyle(color = TonoSalud.gris, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    val ps = measurer.measure(etiquetaInicio, st); val pe = measurer.measure(etiquetaFin, st)
    // The first and last dates go under the plot's left and right ends.
    drawText(ps, topLeft = Offset(rect.left, rect.bottom + 5.dp.toPx()))
    drawText(pe, topLeft = Offset(rect.right - pe.size.width, rect.bottom + 5.dp.toPx()))
}

/**
 * Linear map of a time, in epoch seconds, from [start, end] onto the rect's width: start maps to
 * rect.left and end to rect.right.
 */
private fun xPos(rect: Rect, start: Double, end: Double, t: ZonedDateTime): Float {
    val frac = (t.toEpochSecond() - start) / (end - start)
    return rect.left + rect.width * frac.toFloat()
}
/**
 * Linear map of a value from [lo, hi] onto the rect's height, inverted so that lo is at the
 * bottom, hi at the top and the midpoint in the middle.
 */
private fun yPos(rect: Rect, lo: Double, hi: Double, v: Double): Float =
    rect.top + rect.height * (1 - (v - lo) / (hi - lo)).toFloat()

/**
 * Rounds a raw step up to 1, 2, 2.5, 5 or 10 times a power of ten. 3.4 becomes 5, 0.7 becomes 1.0
 * and 12 becomes 20; zero or negative input gives 1.
 */
private fun pasoBonito(bruto: Double): Double {
    if (bruto <= 0) return 1.0
    val pot = 10.0.pow(floor(log10(bruto)))
    val base = bruto / pot
    val nice = when { base <= 1 -> 1.0; base <= 2 -> 2.0; base <= 2.5 -> 2.5; base <= 5 -> 5.0; else -> 10.0 }
    return nice * pot
}
/**
 * Picks the smallest step of 1, 2 or 5 times a power of ten that splits tope into at most five
 * parts, starting the search at the power of tope / 5. Example: for 37 it tries 1, 2 and 5, then
 * 10, which gives 3.7 parts; 23 stops at 5. A non-positive tope gives 1.
 */
fun pasoColumnas(tope: Double): Double {
    if (tope <= 0) return 1.0
    var pot = 10.0.pow(floor(log10(tope / 5)))
    while (true) {
        // Each pass multiplies pot by ten, so the loop ends once tope / p drops to five or less.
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
        // Bars and goal read their numbers from the "v" key. A missing or non-numeric value counts
        // as 0 for a bar and as no goal for the goal.
        val meta = objetivo?.get("v")?.jsonPrimitive?.doubleOrNull
        val valores = barras.map { it["v"]?.jsonPrimitive?.doubleOrNull ?: 0.0 }
        val tope = max(valores.maxOrNull() ?: 0.0, meta ?: 0.0)
        // The scale top is the next multiple of the step at or above the largest of the bars and
        // the goal, and at least one step. Example: bars up to 37 and a goal of 30 give step 10
        // and top 40, so the 37 bar fills 92.5 %.
        val paso = pasoColumnas(tope)
        val topF = max(ceil(tope / paso) * paso, paso)
        Box(Modifier.fillMaxWidth().height(140.dp).padding(top = 8.dp)) {
            // Gaps narrow from 7 dp to 4 dp when there are more than eight bars.
            Row(Modifier.fillMaxSize(), Arrangement.spacedBy(if (barras.size > 8) 4.dp else 7.dp), Alignment.Bottom) {
                valores.forEach { v ->
                    Box(Modifier.weight(1f).fillMaxHeight((v / topF).toFloat().coerceIn(0f, 1f)).clip(RoundedCornerShape(5.dp))
                        .background(Brush.verticalGradient(listOf(color, color.copy(alpha = 0.45f)))))
                }
            }
            // The dashed goal line overlays the bars in the same box, at the goal's fraction of
            // the top measured from the bottom. It is drawn only for positive goals.
            if (meta != null && meta > 0) Canvas(Modifier.fillMaxSize()) {
                val y = size.height * (1 - (meta / topF).toFloat())
                drawLine(color, Offset(0f, y), Offset(size.width, y), 1.2.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())))
            }
        }
        // The legend appears for any goal, zero included. When no label is given, it builds a
        // Spanish caption from the goal number.
        if (meta != null) Text("- " + (labelObjetivo ?: ("Objetivo " + cifraSalud(meta, false))), fontSize = 10.5.sp, color = TonoSalud.gris)
    }
}

@Composable
private fun ColumnScope.SaludPorAnioContent(
    obj: JsonObject,
    list: List<JsonObject>,
    color: Color,
    max: Double,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            iconoSalud("moon.zzz.fill"),
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(16.dp),
        )
        Text(
            obj.s("titulo").orEmpty(),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = TonoSalud.gris,
        )
    }
    Text(
        obj.s("frase").orEmpty(),
        fontSize = 19.sp,
        fontWeight = FontWeight.Bold,
        color = TonoSalud.tinta,
        lineHeight = 24.sp,
        modifier = Modifier.padding(bottom = 4.dp),
    )
    // Each entry becomes a labelled pill whose width is its "valor" over max, clamped to 25 %–100
    // % so that short years stay readable. The entry flagged "actual" uses the accent colour with
    // white text; the others are grey.
    list.forEach { item ->
        val actual = item.b("actual")
        // Bar width relative to the maximum value, never below a quarter
        val fraction =
            ((item.d("valor") ?: 0.0) /
                max)
                .toFloat()
                .coerceIn(0.25f, 1f)
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                item.s("texto").orEmpty(),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = if (actual) color else TonoSalud.gris,
            )
            Box(
                Modifier
                    .fillMaxWidth(fraction)
                    .height(30.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(if (actual) color else Color(0xFFD6D6D6)),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The year is read as a number and printed without decimals; a missing year shows
                // 0.
                Text(
                    (item.d("anio") ?: 0.0).toInt().toString(),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (actual) Color.White else TonoSalud.tinta.copy(alpha = 0.75f),
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }
    }
}

/** Gráfica de la serie con su objetivo: eje, franja y línea de meta, la última medida y las pruebas. */
@Composable
fun LienzoObjetivo(
    lista: List<Pair<ZonedDateTime, Double>>, linea: JsonObject, color: Color, dec: Int, en: Boolean,
    todo: Boolean, pruebas: List<PruebaGraficaVo2>,
) {
    val medidor = rememberTextMeasurer()
    val meta = d(linea, "valor")
    // El eje abarca la serie, la meta y las pruebas, con un 10 % de margen.
    val vals = lista.map { it.second } + pruebas.map { it.v } + listOfNotNull(meta)
    // Example: a series from 40 to 50 with a goal of 45 and no tests spans 10, so lo is 39 and hi
    // is 51. When every value is equal, the margin falls back to 1, which keeps hi above lo and
    // stops yPos from dividing by zero.
    val margen = ((vals.max() - vals.min()) * 0.1).takeIf { it > 0 } ?: 1.0
    val lo = vals.min() - margen
    val hi = vals.max() + margen
    // The axis end labels use SaludFechas.mesAnio for the whole-history view and SaludFechas.dia
    // otherwise.
    val fecha = { f: ZonedDateTime -> if (todo) SaludFechas.mesAnio(f, en) else SaludFechas.dia(f, en) }
    Canvas(Modifier.fillMaxWidth().height(220.dp)) {
        // The time axis runs from the first point's epoch seconds to the last point's; the caller
        // only calls this with at least two points. A missing goal is drawn at lo. The series
        // colour serves both the line and the last-value marker.
        drawLienzoObjetivo(
            lo, hi, medidor, en, meta ?: lo, TonoSalud.verde, b(linea, "bajo"), lista, color, linea, color,
            lista.last(), dec, pruebas, fecha(lista.first().first), fecha(lista.last().first),
            lista.first().first.toEpochSecond().toDouble(), lista.last().first.toEpochSecond().toDouble(),
        )
    }
}

/** El objetivo en una línea: texto · etiqueta. */
@Composable
fun SaludObjetivoAhora(meta: JsonObject, onClick: (() -> Unit)?) {
    // Joins the non-empty "texto" and "etiqueta" with a middle dot; when both are empty, nothing
    // is composed.
    val texto = listOfNotNull(s(meta, "texto"), s(meta, "etiqueta")).filter { it.isNotEmpty() }.joinToString(" · ")
    if (texto.isEmpty()) return
    // The row is tappable and shows a chevron only when onClick is given.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(texto, color = TonoSalud.tinta, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        if (onClick != null) Icon(iconoSalud("chevron.right"), null, Modifier.size(18.dp), tint = TonoSalud.flecha)
    }
}

/** El objetivo en el medidor de 240°: la punta en el objetivo y la bola en el valor. */
@Composable
fun SaludObjetivoDiana(meta: JsonObject, onClick: (() -> Unit)?) {
    // Nothing is drawn without a numeric "valor".
    val valor = d(meta, "valor") ?: return
    val medidor = rememberTextMeasurer()
    val min = d(meta, "min") ?: 0.0
    val max = d(meta, "max") ?: 1.0
    fun fr(v: Double): Double = if (max > min) ((v - min) / (max - min)).coerceIn(0.0, 1.0) else 0.0
    Canvas(Modifier.fillMaxWidth().height(260.dp).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)) {
        // The tip marks the goal and the ball marks the current value, both as fractions of [min,
        // max] clamped to 0–1. 190 dp sets the gauge's overall size inside the 260 dp canvas.
        drawMedidor(190.dp, TonoSalud.verde, fr(d(meta, "objetivo") ?: 0.0), medidor, meta, fr(valor), TonoSalud.verde)
    }
}

/** Tarjeta por años: título, frase y una barra por año. */
@Composable
fun SaludPorAnio(obj: JsonObject, color: Color) {
    val lista = objs(obj, "anios")
    // The scale is the largest "valor" among the years, or 1 when there are none.
    SaludTarjetaLimpia { SaludPorAnioContent(obj, lista, color, lista.maxOfOrNull { d(it, "valor") ?: 0.0 } ?: 1.0) }
}
