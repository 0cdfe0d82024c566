/*
 * Renders a progress-evolution section from a JsonObject: a period selector, the selected period's
 * range, one card per entry and an optional link at the end. EvolucionProgresoEV picks the period,
 * RangoEV and TarjetaEV draw its header and cards, and each card hands its series either to
 * BarrasEV or to LineaEV. Both charts take their numbers from EvolucionLogicaEV, which supplies
 * the values, the ceiling or axis, and each value's relative height. No navigation happens here:
 * every tappable element passes its route string to the abrir callback from the caller. tarjetaEV
 * gives cards and the link the same shadowed, rounded, translucent white surface.
 */
package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/**
 * The shadow is applied with clip = false and before clip, so it is drawn outside the rounded
 * bounds; clipping first would cut it away. Background and border come after the clip, so both
 * follow the radio corner shape.
 */
private fun tarjetaEV(modifier: Modifier, radio: Dp = 22.dp): Modifier = modifier
    .shadow(
        elevation = 6.dp,
        shape = RoundedCornerShape(radio),
        clip = false,
        ambientColor = Color.Black.copy(alpha = 0.08f),
        spotColor = Color.Black.copy(alpha = 0.08f),
    )
    .clip(RoundedCornerShape(radio))
    .background(Color.White.copy(alpha = 0.94f))
    .border(1.dp, Color.White, RoundedCornerShape(radio))

/** Muestra la evolución del periodo seleccionado con sus tarjetas y un enlace opcional. */
@Composable
fun EvolucionProgresoEV(e: JsonObject, abrir: (String) -> Unit) {
    // Keeps only periods for which s("id") is non-null, so each can be matched against the
    // selected id and the selector callback always has an id to store.
    val periodos = objs(e, "periodos").filter { it.s("id") != null }
    // The selected id starts as "mes". Plain remember keeps it across recompositions but not
    // across a configuration change.
    var id by remember { mutableStateOf("mes") }
    // If no period matches the current id, for example when there is no "mes" entry, the first
    // period is shown. An empty list leaves nothing selected, and only the link can render.
    val seleccionado = periodos.firstOrNull { it.s("id") == id } ?: periodos.firstOrNull()

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The selector appears only when there is a real choice; a single period is shown without
        // it.
        if (periodos.size > 1) {
            // indexOf returns -1 when seleccionado is null, so the selected index is clamped to 0.
            // The callback maps the tapped index back to that period's id and leaves id unchanged
            // if s("id") gives null.
            BarraSeleccion(
                periodos.map { it.s("texto").orEmpty() },
                periodos.indexOf(seleccionado).coerceAtLeast(0),
            ) { i -> periodos[i].s("id")?.let { id = it } }
        }

        seleccionado?.let { periodo ->
            RangoEV(periodo)
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Cards pass through the same non-null id filter as the periods.
                objs(periodo, "tarjetas").filter { it.s("id") != null }.forEach { card ->
                    TarjetaEV(card, abrir)
                }
            }
        }

        // The link renders only when it has a ruta. texto falls back to an empty string, and
        // detalle may be null.
        e.o("enlace")?.let { enlace ->
            enlace.s("ruta")?.let { ruta ->
                EnlaceEV(enlace.s("texto").orEmpty(), enlace.s("detalle"), ruta, abrir)
            }
        }
    }
}

@Composable
private fun RangoEV(e: JsonObject) {
    // A non-empty rango wins. Otherwise desde and hasta are joined with an en dash, skipping null
    // or empty ends: desde "A" and hasta "B" give "A – B", and desde "A" alone gives "A".
    val rango = e.s("rango")?.takeIf { it.isNotEmpty() } ?: listOfNotNull(e.s("desde"), e.s("hasta"))
        .filter { it.isNotEmpty() }
        .joinToString(" – ")
    Column(
        modifier = Modifier.padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // When rango and both ends are missing, the result is an empty string and the title line
        // is left out.
        if (rango.isNotEmpty()) {
            Text(
                rango,
                color = Tinta.negro,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        e.s("subtitulo")?.takeIf { it.isNotEmpty() }?.let { subtitulo ->
            Text(subtitulo, color = TonosEV.gris, fontSize = 16.sp)
        }
    }
}

@Composable
private fun TarjetaEV(e: JsonObject, abrir: (String) -> Unit) {
    // The base color falls back to TonosEV.verde. The light and dark variants are passed to
    // colorHex with 30% alpha of it and with it unchanged as second arguments, and they take those
    // same values when their strings are absent.
    val color = colorHex(e.s("color"), TonosEV.verde)
    val ruta = e.s("ruta")
    val colorClaro = e.s("claro")?.let { colorHex(it, color.copy(alpha = 0.3f)) }
        ?: color.copy(alpha = 0.3f)
    val colorOscuro = e.s("oscuro")?.let { colorHex(it, color) } ?: color
    val valores = EvolucionLogicaEV.valores(e)
    // The chart area is drawn only if at least one point has a value; an all-null or empty series
    // shows no chart.
    val tieneLinea = valores.any { it != null }
    // The card is clickable only when it has a ruta, and the chevron further down is shown under
    // the same condition.
    Column(
        modifier = tarjetaEV(Modifier.fillMaxWidth(), radio = 26.dp)
            .clickable(enabled = ruta != null) { ruta?.let(abrir) }
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(color.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(iconoSF(e.s("sf")), null, modifier = Modifier.size(24.dp), tint = color)
            }
            // weight(1f) gives the title the remaining width, so a long title is ellipsized
            // instead of pushing the chevron off the row.
            Text(
                e.s("titulo").orEmpty(),
                modifier = Modifier.weight(1f),
                color = Tinta.negro,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (ruta != null) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, modifier = Modifier.size(28.dp), tint = TonosEV.gris)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A blank unit counts as absent. The value font then drops from 46 to 30 sp, and a
            // missing value shows an en dash.
            val unidad = e.s("unidad")?.takeIf { it.isNotEmpty() }
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    e.s("valor") ?: "–",
                    color = Tinta.negro,
                    fontSize = (if (unidad != null) 46 else 30).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (unidad != null) {
                    // The bottom padding lifts the unit off the row's bottom edge. With
                    // Alignment.Bottom, that places it beside the base of the larger value text.
                    Text(
                        unidad,
                        modifier = Modifier.padding(bottom = 6.dp),
                        color = TonosEV.gris,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            e.s("detalle")?.takeIf { it.isNotEmpty() }?.let { detalle ->
                Text(
                    detalle,
                    color = Tinta.grisTexto,
                    fontSize = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        val cambio = e.o("cambio")
        val comparado = e.s("comparado")?.takeIf { it.isNotEmpty() }
        // The comparison row appears if either piece exists. A cambio without texto still renders
        // as an empty pill.
        if (cambio != null || comparado != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                cambio?.let { PastillaEV(it.s("texto").orEmpty(), it.s("tono")) }
                comparado?.let {
                    Text(
                        it,
                        color = TonosEV.gris,
                        fontSize = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }

        if (tieneLinea) {
            Spacer(Modifier.height(6.dp))
            // When e.b("linea") is true, the line chart uses the base color with the light fill.
            // Otherwise the bars use the light color for earlier points and the dark color for the
            // last one.
            if (e.b("linea")) LineaEV(e, color, colorClaro) else BarrasEV(e, colorClaro, colorOscuro)
        }
    }
}

@Composable
private fun PastillaEV(texto: String, tono: String?) {
    // Only the tones "bien" and "mal" count as non-neutral. Any other value, including null, gets
    // grey text, medium weight and a 12% background; the two named tones get their own color in
    // bold over a 13% background.
    val color = TonosEV.color(tono)
    val neutro = tono != "bien" && tono != "mal"
    Text(
        texto,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = if (neutro) 0.12f else 0.13f))
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = if (neutro) Tinta.grisTexto else color,
        fontSize = 15.sp,
        fontWeight = if (neutro) FontWeight.Medium else FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
private fun BarrasEV(e: JsonObject, claro: Color, oscuro: Color) {
    val puntos = objs(e, "puntos")
    val valores = EvolucionLogicaEV.valores(e)
    // techo is the ceiling the bar heights are scaled against, computed by EvolucionLogicaEV from
    // the whole series.
    val techo = EvolucionLogicaEV.techo(valores)
    Row(
        modifier = Modifier.fillMaxWidth().height(160.dp),
        horizontalArrangement = Arrangement.spacedBy(if (puntos.size > 6) 6.dp else 10.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        puntos.forEachIndexed { i, punto ->
            val esUltimo = i == puntos.lastIndex
            // The bar height is EvolucionLogicaEV.alto times 112 dp, with a floor of 4 dp so tiny
            // or null values still show a stub. For example, an alto of 0.5 gives 56 dp. valores
            // is indexed by point position, so it must have at least as many entries as puntos.
            val altura = (EvolucionLogicaEV.alto(valores[i], techo) * 112).toFloat().coerceAtLeast(4f)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The last point is highlighted with black bold text and the dark bar color;
                // earlier points use grey and the light color.
                Text(
                    punto.s("texto").orEmpty(),
                    color = if (esUltimo) Tinta.negro else TonosEV.gris,
                    fontSize = 14.sp,
                    fontWeight = if (esUltimo) FontWeight.Bold else FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(altura.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (esUltimo) oscuro else claro),
                )
                Text(
                    punto.s("etiqueta").orEmpty(),
                    color = TonosEV.gris,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun LineaEV(e: JsonObject, color: Color, claro: Color) {
    val puntos = objs(e, "puntos")
    val valores = EvolucionLogicaEV.valores(e)
    // eje comes from EvolucionLogicaEV. When it is null, the plot is skipped and only the label
    // row below is drawn.
    val eje = EvolucionLogicaEV.eje(valores)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (eje != null) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(104.dp)) {
                val paddingTop = 26.dp
                val paddingBottom = 14.dp
                // Each point sits at the center of an equal-width slot. With 4 points on 200 dp, i
                // = 0 maps to 25 dp and i = 3 to 175 dp. The coerceAtLeast avoids dividing by zero
                // when there are no points.
                fun xPos(i: Int): Dp = maxWidth * ((i + 0.5f) / puntos.size.coerceAtLeast(1))
                fun yPos(valor: Double): Dp {
                    // A posicion of 1 maps to the top of the usable band and 0 to its bottom. At
                    // 104 dp tall the band is 104 - 26 - 14 = 64 dp, so 0.5 lands at 26 + 32 = 58
                    // dp.
                    val utilizable = (maxHeight - paddingTop) - paddingBottom
                    return paddingTop + utilizable * (1f - EvolucionLogicaEV.posicion(valor, eje).toFloat())
                }

                Canvas(modifier = Modifier.fillMaxSize()) {
                    val area = Path()
                    val linea = Path()
                    var pts = mutableListOf<Offset>()

                    // Cierra el área bajo el tramo actual y empieza uno nuevo.
                    fun cerrar() {
                        // A one-point segment encloses no area, so it is dropped. Longer segments
                        // are filled down to the canvas bottom at both ends.
                        if (pts.size > 1) {
                            area.moveTo(pts.first().x, size.height)
                            pts.forEach { area.lineTo(it.x, it.y) }
                            area.lineTo(pts.last().x, size.height)
                            area.close()
                        }
                        pts = mutableListOf()
                    }

                    // A null value breaks both the fill and the stroke. cerrar ends the area
                    // segment and empties pts, so the next value starts a new subpath with moveTo
                    // instead of bridging the gap.
                    valores.forEachIndexed { i, v ->
                        if (v == null) {
                            cerrar()
                        } else {
                            val p = Offset(xPos(i).toPx(), yPos(v).toPx())
                            if (pts.isEmpty()) linea.moveTo(p.x, p.y) else linea.lineTo(p.x, p.y)
                            pts.add(p)
                        }
                    }
                    // Flushes the final segment, since the loop closes a segment only when it
                    // meets a null.
                    cerrar()
                    // The fill is drawn first, so the stroke and dots sit on top of it. Its alpha
                    // is 0.7 of claro's, so the default 0.3 becomes 0.21.
                    drawPath(path = area, color = claro.copy(alpha = claro.alpha * 0.7f))
                    drawPath(path = linea, color = color, style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round))
                    valores.forEachIndexed { i, v ->
                        if (v != null) {
                            drawCircle(color = color, radius = 6.dp.toPx(), center = Offset(xPos(i).toPx(), yPos(v).toPx()))
                        }
                    }
                }

                // Value labels are composables laid over the canvas. Each is 52 dp wide, centered
                // on its point by the -26 dp x offset and placed 30 dp above it. Null values get
                // no label. puntos[i] needs a point for every index of valores, and the emphasis
                // here follows valores.lastIndex.
                valores.forEachIndexed { i, v ->
                    if (v != null) {
                        val esUltimo = i == valores.lastIndex
                        Text(
                            puntos[i].s("texto").orEmpty(),
                            modifier = Modifier
                                .width(52.dp)
                                .offset(x = xPos(i) - 26.dp, y = yPos(v) - 30.dp),
                            color = if (esUltimo) Tinta.negro else TonosEV.gris,
                            fontSize = 14.sp,
                            fontWeight = if (esUltimo) FontWeight.Bold else FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // Equal weights put each label's center at the same slot center that xPos uses, so labels
        // line up under their points.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            puntos.forEach { punto ->
                Text(
                    punto.s("etiqueta").orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = TonosEV.gris,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun EnlaceEV(texto: String, detalle: String?, ruta: String, abrir: (String) -> Unit) {
    // The whole row is always clickable and opens the ruta it was given.
    Row(
        modifier = tarjetaEV(Modifier.fillMaxWidth(), radio = 18.dp)
            .clickable { abrir(ruta) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(TonosEV.verde.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.FitnessCenter, null, modifier = Modifier.size(18.dp), tint = TonosEV.verde)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                texto,
                color = Tinta.negro,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            detalle?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = TonosEV.gris, fontSize = 13.sp)
            }
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = TonosEV.gris)
    }
}

/**
 * Draws three rising gradient bars, 22, 34 and 46 dp tall at escala 1, with width and spacing
 * scaled too. For example, escala 0.5 gives bars 11, 17 and 23 dp tall, 5.5 dp wide and 2.5 dp
 * apart.
 */
@Composable
fun IconoEvolucionPA(escala: Float) {
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy((5f * escala).dp)) {
        listOf(22, 34, 46).forEach { px ->
            Box(
                modifier = Modifier
                    .width((11f * escala).dp)
                    .height((px.toFloat() * escala).dp)
                    .clip(RoundedCornerShape(50))
                    .background(Brush.verticalGradient(listOf(TonosEV.turquesa, TonosEV.verde))),
            )
        }
    }
}
