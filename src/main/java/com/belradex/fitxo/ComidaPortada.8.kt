package com.belradex.fitxo

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

private val SEC = Color(0xFF8A8A8E)

@Composable
private fun MacrosDonut(m: JsonObject) {
    val ctx = LocalContext.current
    val partes = m.objs("partes")
    var pintado by remember { mutableStateOf(false) }
    // pintado starts false and flips once after the first composition, so prog animates 0→1 over
    // 700 ms only when the donut first appears.
    LaunchedEffect(Unit) { pintado = true }
    // prog scales both the fill sweep and the excess sweep, so they grow together.
    val prog by animateFloatAsState(if (pintado) 1f else 0f, tween(700), label = "anillo")
    var abierto by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(140.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(136.dp)) {
                    val grosor = 17.dp.toPx()
                    // Each macro gets a third of the ring, trimmed by 0.02 of a turn at both ends,
                    // leaving 14.4° between segments.
                    val gap = 0.02
                    // Only the first three parts are drawn in the ring; any further parts still
                    // appear in the legend column.
                    partes.take(3).forEachIndexed { i, p ->
                        val inicio = i / 3.0 + gap
                        val fin = (i + 1) / 3.0 - gap
                        val longitud = fin - inicio
                        // The fill is capped at the full segment. A pct above 100 never draws past
                        // the segment's own end.
                        val llenoN = minOf(1.0, p.pct().toDouble() / 100.0)
                        // The overflow beyond 100 % becomes a second, thinner and darker arc. For
                        // example, pct 150 gives 0.5 of the segment, and anything from 200 up
                        // fills it completely.
                        val excesoN = minOf(1.0, maxOf(0.0, (p.pct() - 100).toDouble() / 100.0))
                        // Angles start at -90° so segment 0 begins at the top. For i = 1, inicio =
                        // 0.3533, giving a start of about 37.2°.
                        val start = (-90 + inicio * 360).toFloat()
                        drawArc(p.color().copy(alpha = 0.26f), start, (longitud * 360).toFloat(), useCenter = false, style = Stroke(grosor, cap = StrokeCap.Butt))
                        drawArc(p.color(), start, (prog * (llenoN * longitud * 360)).toFloat(), useCenter = false, style = Stroke(grosor, cap = StrokeCap.Butt))
                        if (excesoN > 0) {
                            drawArc(p.color().oscuro(0.45f), start, (prog * (longitud * excesoN * 360)).toFloat(), useCenter = false, style = Stroke(grosor * 0.55f, cap = StrokeCap.Butt))
                        }
                    }
                }

                // Columna de excesos, centrada dentro del anillo
                val excesos = partes.take(3).filter { it.exceso() != null }
                // This uses the same take(3) as the ring, so only excesses of drawn segments are
                // listed.
                if (excesos.isNotEmpty()) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        Text(ctx.tx("EXCESO"), color = SEC, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                        excesos.forEach { p ->
                            Text("+${p.exceso()} g", color = p.color().oscuro(0.25f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                partes.forEach { p ->
                    val nombre = p.s("nombre") ?: ""
                    LineaMacro(
                        p.color(), nombre,
                        p.i("g") ?: 0,
                        p.i("objG")?.let { it },
                        p.i("pctObj")?.let { it },
                        if (p.exceso() != null) p.color().oscuro(0.3f) else p.color(),
                    )
                }
                m.o("fibra")?.let { fibra ->
                    LineaMacro(
                        ComidaTinta.gris(0.68), ctx.tx("Fibra"),
                        fibra.i("g") ?: 0, fibra.i("objG")?.let { it }, fibra.i("pct")?.let { it },
                        ComidaTinta.gris(0.5),
                    )
                }
            }
        }
        m.s("reparto")?.let { Text(it, color = ComidaTinta.gris(0.6), fontSize = 11.sp) }

        // Fiber is filtered out here under either name because m's "fibra" object already shows it
        // as its own line above.
        val calidad = m.objs("calidad").filterNot { it.s("nombre") == "Fibra" || it.s("nombre") == "Fibre" }
        if (calidad.isNotEmpty()) {
            Column(Modifier.padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Row(
                    Modifier.fillMaxWidth().clickable { abierto = !abierto },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(ctx.tx("CALIDAD NUTRICIONAL"), color = ComidaTinta.gris(0.55), fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                    // The count includes only entries above 100 % whose objetivo satisfies
                    // esMax(). An entry with no pct counts as 0 and is never included.
                    val excedidos = calidad.count { (it.i("pct") ?: 0) > 100 && it.s("objetivo").esMax() }
                    // The count is shown only while the list is collapsed, since the expanded rows
                    // show each percentage in red.
                    if (!abierto && excedidos > 0) {
                        Text(" " + fmt(ctx.tx("· %lld por encima"), excedidos), color = Color.Red, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.weight(1f))
                    // The arrow turns 90° to point down while the list is open.
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                        Modifier.size(16.dp).rotate(if (abierto) 90f else 0f),
                        tint = ComidaTinta.gris(0.6),
                    )
                }
                if (abierto) {
                    calidad.forEach { n ->
                        val pct = n.i("pct")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(n.s("nombre") ?: "", Modifier.weight(1f), fontSize = 13.sp)
                            Text(buildAnnotatedString {
                                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(n.s("valor") ?: "") }
                                n.s("objetivo")?.let { withStyle(SpanStyle(color = SEC)) { append(" / $it") } }
                            }, fontSize = 13.sp)
                            Text(
                                pct?.let { "$it %" } ?: "", Modifier.width(44.dp),
                                color = when {
                                    // Order matters here. A maximum that has been exceeded must be
                                    // tested before the ≥ 100 check, or it would turn green.
                                    pct != null && pct > 100 && n.s("objetivo").esMax() -> Color.Red
                                    (pct ?: 0) >= 100 -> Color(0xFF34C759)
                                    else -> ComidaTinta.gris(0.55)
                                },
                                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End,
                            )
                        }
                    }
                }
            }
        }
    }
}
