/*
 * Shows the body section of the today screen from one JSON object, plus a bottom sheet for
 * entering weight or height. CuerpoHoyCH reads "hoy" and "peso" and asks CuerpoHoyLogicaCH for
 * BMI, the series, the trend, the three figures and the grid list. It then builds the weight card
 * with an optional chart, the three-figure row and a two-column grid of MedidaCH cards. BarraImcCH
 * draws the BMI bar in both the weight card and any grid card carrying "barra". Taps go outward:
 * abrir gets a card's "ruta" and medir gets a RuedaMedida. HojaMedida shares the caller's texto
 * and fallo states with its RuedaCH wheels. Wheel stops and typing both write texto, and Save
 * turns the current text, or the feet/inches pair, into one number for enviar.
 */
package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Height
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/**
 * "Hoy → Cuerpo": el peso con su cambio y el IMC, la gráfica del peso, las tres cifras, la
 * rejilla de medidas con la tarjeta IMC y los botones de medir y compartir.
 */
@Composable
internal fun CuerpoHoyCH(c: JsonObject, en: Boolean, abrir: (String) -> Unit, medir: (RuedaMedida) -> Unit, compartir: () -> Unit) {
    // hoy is only passed on, to imc and cambio, which decide what a missing "hoy" means.
    val hoy = c.o("hoy")
    val peso = c.o("peso")
    // The unit falls back to "kg" when "peso" or its "unidad" is missing; it labels both the big
    // figure and the chart's point text.
    val unidad = peso?.s("unidad") ?: "kg"
    val imc = CuerpoHoyLogicaCH.imc(c, hoy)
    // serie holds (label, weight) pairs; the chart below is drawn only when it has at least two,
    // which also keeps GraficaPesoCH's min, max and index lookups off an empty list.
    val serie = CuerpoHoyLogicaCH.serie(c)
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Tarjeta {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tx(en, "Peso", "Weight"), color = Tinta.grisTexto, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    peso?.s("fecha")?.let { Text(it, color = Tinta.gris, fontSize = 13.sp) }
                }
                Row(verticalAlignment = Alignment.Bottom) {
                    val valor = peso?.s("valor")
                    // The dash appears whenever sinDato reports no data; the non-null assertion
                    // relies on sinDato treating a null value as no data.
                    Text(if (CuerpoHoyLogicaCH.sinDato(valor)) "—" else valor!!, fontSize = 46.sp, fontWeight = FontWeight.Bold)
                    Text(" $unidad", color = Tinta.grisTexto, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp))
                }
                CuerpoHoyLogicaCH.cambio(c, hoy)?.let { (texto, flecha) ->
                    val signo = when (flecha) { "sube" -> "↑ "; "baja" -> "↓ "; else -> "= " }
                    Text(signo + texto, color = Tinta.grisTexto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                imc?.let { b ->
                    Text(tx(en, "IMC ", "BMI ") + (b.s("valor") ?: ""), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    BarraImcCH(b)
                    Text(CuerpoHoyLogicaCH.fraseImc(b, en), color = TonosCH.color(b.s("tono")), fontSize = 13.sp)
                }
                // The trend line is placed point by point on the same x positions as serie, so it
                // may not have more entries than serie.
                if (serie.size >= 2) GraficaPesoCH(serie, CuerpoHoyLogicaCH.tendencia(c, serie.size), CuerpoHoyLogicaCH.porMeses(serie), unidad, en)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    BotonCristal(tx(en, "Añadir peso", "Add weight"), Icons.Filled.Add) { medir(RuedaMedida.Peso) }
                    BotonCristal(tx(en, "Altura", "Height"), Icons.Filled.Height) { medir(RuedaMedida.Altura) }
                }
            }
        }
        val tres = CuerpoHoyLogicaCH.tres(c)
        // The card is left out entirely when there are no figures.
        if (tres.isNotEmpty()) Tarjeta {
            Row {
                tres.forEach { t ->
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(t.s("nombre") ?: "", color = Tinta.grisTexto, fontSize = 13.sp)
                        Text(
                            (t.s("valor") ?: "—") + (t.s("unidad")?.takeIf { it.isNotEmpty() }?.let { " $it" } ?: ""),
                            color = TonosCH.color(CuerpoHoyLogicaCH.tonoTres(t)), fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                        )
                    }
                }
            }
        }
        // medidasConImc returns the grid list, with the BMI object passed in so it can appear as a
        // card.
        val medidas = CuerpoHoyLogicaCH.medidasConImc(c, imc)
        // Cards go two per row. Five measures give rows (0,1), (2,3) and (4 plus a Spacer); the
        // Spacer keeps the last card at half width.
        for (i in medidas.indices step 2) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MedidaCH(medidas[i], abrir, Modifier.weight(1f))
                if (i + 1 < medidas.size) MedidaCH(medidas[i + 1], abrir, Modifier.weight(1f)) else Spacer(Modifier.weight(1f))
            }
        }
        BotonCristal(tx(en, "Compartir", "Share"), Icons.Filled.Share) { compartir() }
    }
}

// Una medida de la rejilla: rótulo con su punto de color, la cifra con el tono de su tendencia, la
// fecha y, en la tarjeta IMC, su barra.
@Composable
private fun MedidaCH(m: JsonObject, abrir: (String) -> Unit, modifier: Modifier) {
    val ruta = m.s("ruta")
    // With no "ruta", onClick is null, so the card does not react to taps.
    Tarjeta(modifier, padding = 14.dp, onClick = ruta?.let { { abrir(it) } }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // TonosCH.morado is passed to colorHex as the fallback for the dot colour.
            Box(Modifier.size(8.dp).background(colorHex(m.s("color"), TonosCH.morado), CircleShape))
            Text(" " + (m.s("rotulo") ?: ""), color = Tinta.grisTexto, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(
            (m.s("valor") ?: "—") + (m.s("unidad")?.takeIf { it.isNotEmpty() }?.let { " $it" } ?: ""),
            color = TonosCH.color(CuerpoHoyLogicaCH.tono(m)).takeIf { CuerpoHoyLogicaCH.tono(m) != "neutro" } ?: Tinta.negro,
            fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1,
        )
        // Only cards that carry a "barra" object get a bar; the BMI card is drawn this way.
        m.o("barra")?.let { BarraImcCH(it) }
        m.s("fecha")?.let { Text(it, color = Tinta.gris, fontSize = 12.sp) }
    }
}

// Barra del IMC: la franja verde (en % de la barra) y la marca en `pct`.
@Composable
private fun BarraImcCH(b: JsonObject) {
    val verde = CuerpoHoyLogicaCH.verde(b)
    // "pct" is read on a 0–100 scale and turned into a fraction. A missing value centres the
    // marker at 0.5, and 130 clamps to 1.0, the right edge.
    val pct = ((b.d("pct") ?: 50.0) / 100).coerceIn(0.0, 1.0).toFloat()
    Canvas(Modifier.fillMaxWidth().height(12.dp)) {
        val alto = 6.dp.toPx()
        // The track is 6 dp tall and centred vertically in the 12 dp canvas, so it starts 3 dp
        // down.
        val y = (size.height - alto) / 2
        drawRoundRect(Color(0xFFE6E6EA), Offset(0f, y), Size(size.width, alto), CornerRadius(alto / 2))
        // verde holds the green band's start and end as percentages and needs at least two
        // entries. For example, [20, 60] on a 300 px bar spans 60 to 180 px.
        val a = (verde[0] / 100).toFloat().coerceIn(0f, 1f) * size.width
        val z = (verde[1] / 100).toFloat().coerceIn(0f, 1f) * size.width
        drawRoundRect(TonosCH.color("bien").copy(alpha = 0.55f), Offset(a, y), Size(z - a, alto), CornerRadius(alto / 2))
        // A full-height white circle is drawn first, then a tone circle 2 dp smaller on top, which
        // leaves a white ring around the marker.
        drawCircle(Color.White, size.height / 2, Offset(pct * size.width, size.height / 2))
        drawCircle(TonosCH.color(b.s("tono")), size.height / 2 - 2.dp.toPx(), Offset(pct * size.width, size.height / 2))
    }
}

// Gráfica del peso: la línea por fecha real, la tendencia discontinua y el punto tocado con su rótulo.
@Composable
private fun GraficaPesoCH(serie: List<Pair<String, Double>>, tendencia: List<Double>?, meses: Boolean, unidad: String, en: Boolean) {
    // xs holds each point's horizontal position as a 0–1 fraction of the plot width, and is
    // recomputed only when serie changes.
    val xs = remember(serie) { CuerpoHoyLogicaCH.posiciones(serie) }
    // The selection starts on the last, newest entry and resets to it whenever serie changes.
    var elegido by remember(serie) { mutableIntStateOf(serie.size - 1) }
    // Both the weights and the trend go into the range, so both lines fit inside the plot.
    val vs = serie.map { it.second } + (tendencia ?: emptyList())
    val lo = vs.min()
    // For a flat series, hi becomes lo + 1 so the division in p cannot be by zero. With all
    // weights at 70, lo is 70 and hi is 71, and every point sits on the bottom margin.
    val hi = vs.max().let { if (it > lo) it else lo + 1 }
    Text(CuerpoHoyLogicaCH.textoPunto(serie[elegido], unidad, meses, en), color = TonosCH.morado, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Canvas(
        Modifier.fillMaxWidth().height(140.dp).pointerInput(xs) {
            // The tap's x is turned into a 0–1 fraction of the full width and cercano picks the
            // nearest index from xs. A null result leaves the selection unchanged.
            detectTapGestures { o -> CuerpoHoyLogicaCH.cercano((o.x / size.width).toDouble(), xs)?.let { elegido = it } }
        }
    ) {
        val margen = 8.dp.toPx()
        // p maps a point index and a value to canvas pixels inside an 8 dp margin, with y inverted
        // so heavier is higher. For a 300 px tall canvas with a 20 px margin, lo lands at y = 280
        // and hi at y = 20.
        fun p(i: Int, v: Double) = Offset(
            margen + (xs[i] * (size.width - 2 * margen)).toFloat(),
            margen + ((1 - (v - lo) / (hi - lo)) * (size.height - 2 * margen)).toFloat(),
        )
        // Each value's x comes from xs by its index, so the trend and weight lists share
        // positions.
        fun linea(v: List<Double>) = Path().apply { v.forEachIndexed { i, y -> val q = p(i, y); if (i == 0) moveTo(q.x, q.y) else lineTo(q.x, q.y) } }
        // The dashed trend is drawn first so the weight line and the selected dot are painted over
        // it.
        tendencia?.let { drawPath(linea(it), Tinta.gris, style = Stroke(1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f)))) }
        drawPath(linea(serie.map { it.second }), TonosCH.morado, style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round))
        drawCircle(TonosCH.morado, 5.dp.toPx(), p(elegido, serie[elegido].second))
    }
}

/**
 * Hoja para apuntar una medida: una rueda (cm o medios kg; en imperial, libras o pies y pulgadas)
 * y la casilla donde teclearla. Lo tecleado manda; lo que no es número cae a la marca.
 */
@Composable
internal fun HojaMedida(
    que: RuedaMedida, imperial: Boolean, texto: MutableState<String>, fallo: MutableState<String?>,
    cerrar: () -> Unit, enviar: (Double) -> Unit,
) {
    val en = Idioma.en(LocalContext.current)
    val r = RuedaMedidas
    // The feet/inches pair for imperial height lives only in this sheet and starts at marcaPies;
    // texto is not used in that mode.
    val piesIn = remember { mutableStateOf(r.marcaPies) }
    // Etiquetas de la rueda, índice elegido a partir del texto y el texto de cada giro.
    val (etiquetas, indice, deIndice) = when {
        que == RuedaMedida.Peso && !imperial -> Triple(r.mediosKg.map { r.textoMedios(it) }, r.mediosKg.indexOf(r.medios(texto.value)), { i: Int -> r.textoMedios(r.mediosKg[i]) })
        que == RuedaMedida.Peso -> Triple(r.lb.map { "$it" }, r.lb.indexOf(r.entero(texto.value, r.marcaLb, r.lb)), { i: Int -> "${r.lb[i]}" })
        !imperial -> Triple(r.cm.map { "$it" }, r.cm.indexOf(r.entero(texto.value, r.MARCA_CM, r.cm)), { i: Int -> "${r.cm[i]}" })
        else -> Triple(emptyList(), 0, { _: Int -> "" })
    }
    // Once per measure kind, a blank text is filled from the wheel's current entry, so the field
    // and Save start from the value shown.
    LaunchedEffect(que) { if (texto.value.isBlank() && etiquetas.isNotEmpty()) texto.value = deIndice(indice) }
    ModalBottomSheet(onDismissRequest = cerrar, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Tinta.papel) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 24.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(
                if (que == RuedaMedida.Peso) tx(en, "Tu peso", "Your weight") else tx(en, "Tu altura", "Your height"),
                fontSize = 21.sp, fontWeight = FontWeight.SemiBold,
            )
            val unidad = if (que == RuedaMedida.Peso) (if (imperial) "lb" else "kg") else (if (imperial) "ft · in" else "cm")
            if (que == RuedaMedida.Altura && imperial) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    RuedaCH(r.pies.map { "$it ft" }, r.pies.indexOf(piesIn.value.first), Modifier.weight(1f)) { piesIn.value = r.pies[it] to piesIn.value.second }
                    RuedaCH(r.pulgadas.map { "$it in" }, r.pulgadas.indexOf(piesIn.value.second), Modifier.weight(1f)) { piesIn.value = piesIn.value.first to r.pulgadas[it] }
                }
            } else {
                // A wheel stop overwrites the text. Typing changes indice on recomposition, which
                // makes RuedaCH scroll to the matching row.
                RuedaCH(etiquetas, indice, Modifier.fillMaxWidth()) { texto.value = deIndice(it) }
                OutlinedTextField(
                    value = texto.value, onValueChange = { texto.value = it }, singleLine = true,
                    suffix = { Text(unidad) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The error text comes from the caller's fallo state and is shown as is.
            fallo.value?.let { Text(it, color = Tinta.mal, fontSize = 13.sp) }
            Box(
                Modifier.fillMaxWidth().height(54.dp).background(Tinta.negro, CircleShape).clickable {
                    // Save converts per mode: metric weight is half-kilo units divided by 2,
                    // imperial weight is pounds times KG_POR_LB, metric height is an integer from
                    // the cm list, and imperial height goes through r.cm with feet and inches.
                    enviar(
                        when {
                            que == RuedaMedida.Peso && !imperial -> r.medios(texto.value) / 2.0
                            que == RuedaMedida.Peso -> r.entero(texto.value, r.marcaLb, r.lb) * r.KG_POR_LB
                            !imperial -> r.entero(texto.value, r.MARCA_CM, r.cm).toDouble()
                            else -> r.cm(piesIn.value.first.toDouble(), piesIn.value.second.toDouble())
                        }
                    )
                },
                contentAlignment = Alignment.Center,
            ) { Text(tx(en, "Guardar", "Save"), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

// Rueda de valores: la fila del centro es la elegida; al parar de girar se avisa con su índice.
@Composable
private fun RuedaCH(etiquetas: List<String>, elegido: Int, modifier: Modifier, alParar: (Int) -> Unit) {
    val alto = 40.dp
    val altoPx = with(LocalDensity.current) { alto.toPx() }
    // The list starts on the chosen row; an index of -1 is raised to 0 so the initial scroll stays
    // valid.
    val estado = rememberLazyListState(elegido.coerceAtLeast(0))
    // Outside changes to elegido scroll the wheel, but never during a user scroll, which would
    // fight the gesture.
    LaunchedEffect(elegido) { if (!estado.isScrollInProgress && elegido >= 0 && estado.firstVisibleItemIndex != elegido) estado.scrollToItem(elegido) }
    // Runs each time scrolling starts or stops, and acts only on the stop.
    LaunchedEffect(estado.isScrollInProgress) {
        if (!estado.isScrollInProgress) {
            // The top content padding is two rows, so the first visible item sits in the centre
            // slot. If it is scrolled past half a row, the next one is nearer. At 80 px per row,
            // item 12 with a 50 px offset gives 13.
            val i = estado.firstVisibleItemIndex + if (estado.firstVisibleItemScrollOffset > altoPx / 2) 1 else 0
            // An index equal to elegido is not reported, so a scroll triggered by elegido does not
            // call back for the value it already has.
            if (i != elegido && i in etiquetas.indices) alParar(i)
        }
    }
    Box(modifier.height(alto * 5), contentAlignment = Alignment.Center) {
        // The highlight pill is drawn before the list, so the centre row's text appears on top of
        // it.
        Box(Modifier.fillMaxWidth().height(alto).background(TonoSalud.pastilla, RoundedCornerShape(12.dp)))
        LazyColumn(
            state = estado, flingBehavior = rememberSnapFlingBehavior(estado), contentPadding = PaddingValues(vertical = alto * 2),
            modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            items(etiquetas.size) { i ->
                Box(Modifier.height(alto), contentAlignment = Alignment.Center) {
                    Text(etiquetas[i], fontSize = 22.sp, fontWeight = if (i == elegido) FontWeight.Bold else FontWeight.Normal, color = if (i == elegido) Tinta.negro else Tinta.gris)
                }
            }
        }
    }
}
