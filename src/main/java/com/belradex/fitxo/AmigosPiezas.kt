/*
 * Shared pieces for the friend screens: a paged visual for a workout, a canvas that fits a lat/lon
 * trace into its box, record bands and a reaction icon. For map pages with no ready-made image,
 * VisualEntrenoPA draws the trace with MapaRutaPA. When ocultarRuta is set, it first trims the
 * points with RecorteRutaPA. The only state any of them keeps is the pager position.
 */
package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Visual de un entreno: páginas con sus fotos, el mapa y el muñeco; tocar una la abre en la
 *  galería ([abrir] con su índice) y las cifras debajo llevan a la ruta ([alRuta]). */
@Composable
fun VisualEntrenoPA(t: EntrenoTarjeta, alto: Dp, radio: Dp = 20.dp, abrir: (Int) -> Unit, alRuta: () -> Unit) {
    val piezas = t.piezas
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With no pieces the whole pager box is skipped, and only the figures line can appear.
        if (piezas.isNotEmpty()) {
            val pager = rememberPagerState { piezas.size }
            Box(Modifier.fillMaxWidth().height(alto).clip(RoundedCornerShape(radio)).background(Color(0xFFE9EEEA))) {
                // A tap on a page passes its index i to abrir, so the gallery opens on the same
                // piece.
                HorizontalPager(pager, Modifier.fillMaxSize()) { i ->
                    Box(Modifier.fillMaxSize().clickable { abrir(i) }) {
                        when (val p = piezas[i]) {
                            is EntrenoTarjeta.Pieza.Foto -> FotoRedPA(p.url, Modifier.fillMaxSize())
                            is EntrenoTarjeta.Pieza.Muneco -> FotoRedPA(p.url, Modifier.fillMaxSize().padding(8.dp), ContentScale.Fit)
                            // A map page prefers t.mapaImagen. Only when that is null does it draw
                            // the trace, using the visible part from RecorteRutaPA.partir if
                            // ocultarRuta is set, or else all points.
                            EntrenoTarjeta.Pieza.Mapa -> t.mapaImagen?.let { FotoRedPA(it, Modifier.fillMaxSize()) }
                                ?: MapaRutaPA(t.ocultarRuta?.let { RecorteRutaPA.partir(t.puntos, it).visible } ?: t.puntos, Modifier.fillMaxSize().padding(16.dp), t.colorRuta)
                        }
                    }
                }
                // Page dots appear only with more than one piece. The current page's dot is opaque
                // and the rest are at half alpha.
                if (piezas.size > 1) Row(
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    repeat(piezas.size) { i ->
                        Box(Modifier.size(6.dp).clip(CircleShape).background(Color.White.copy(alpha = if (i == pager.currentPage) 1f else 0.5f)))
                    }
                }
            }
        }
        if (t.cifras.isNotEmpty()) {
            // The figures text is clickable only when t.ruta is non-null. Without a route, alRuta
            // is never called from here.
            Text(t.cifras, Modifier.clickable(enabled = t.ruta != null, onClick = alRuta).padding(horizontal = 4.dp),
                color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Trazado de una ruta (lat, lon) encajado en su caja. */
@Composable
fun MapaRutaPA(puntos: List<Pair<Double, Double>>, modifier: Modifier, color: Color = Color(0xFFFC4D03)) {
    Canvas(modifier) {
        // With fewer than two points nothing is drawn, so minOf and maxOf below never see an empty
        // list.
        if (puntos.size < 2) return@Canvas
        val minLat = puntos.minOf { it.first }; val maxLat = puntos.maxOf { it.first }
        val minLon = puntos.minOf { it.second }; val maxLon = puntos.maxOf { it.second }
        // A zero span is replaced by 1e-9 so k never divides by zero. For a due east-west route,
        // alto is 1e-9, k comes from the width, and the line sits at mid-height.
        val alto = (maxLat - minLat).takeIf { it > 0 } ?: 1e-9
        val ancho = (maxLon - minLon).takeIf { it > 0 } ?: 1e-9
        // La misma escala en los dos ejes, para no deformar el recorrido.
        val k = minOf(size.width / ancho, size.height / alto)
        // dx and dy centre the scaled trace: the axis that set k gets no offset, and the other
        // gets half the leftover. For example, a 200×100 canvas with both spans 0.01 gives k
        // 10000, dx 50 and dy 0.
        val dx = (size.width - ancho * k) / 2
        val dy = (size.height - alto * k) / 2
        // x grows with longitude. y is maxLat minus latitude because canvas y grows downward, so
        // north stays at the top.
        fun xy(p: Pair<Double, Double>) = Offset((dx + (p.second - minLon) * k).toFloat(), (dy + (maxLat - p.first) * k).toFloat())
        val camino = Path()
        // The first point starts the path with moveTo; every later point extends it with lineTo.
        puntos.forEachIndexed { i, p -> val o = xy(p); if (i == 0) camino.moveTo(o.x, o.y) else camino.lineTo(o.x, o.y) }
        drawPath(camino, color, style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        // Start and end dots, 5 dp in radius, are drawn after the path so they sit on top of the
        // line.
        drawCircle(Color(0xFF33B359), 5.dp.toPx(), xy(puntos.first()))
        drawCircle(Tinta.negro, 5.dp.toPx(), xy(puntos.last()))
    }
}

/** Las bandas de récord: insignia, corto y cifra; lo de antes en gris y «+N» si hay más. */
@Composable
fun BandasRecordPA(rec: RecordMuro) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // One tinted row per band, showing emoji and short name, then the optional figure and the
        // optional previous value.
        for (b in rec.bandas) {
            Row(
                Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFFFFF6DF)).padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("${b.emoji} ${b.corto}", color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                b.cifra?.let { Text(" $it", color = Tinta.negro, fontSize = 15.sp) }
                // The previous value is shown smaller and in gray, after two spaces, only when
                // antes is non-null.
                b.antes?.let { Text("  $it", color = Tinta.grisTexto, fontSize = 13.sp) }
            }
        }
        // "+N" counts records not shown as bands. For example, total 5 with 3 bands shows "+2";
        // nothing shows when total is at most the band count.
        if (rec.total > rec.bandas.size) Text("+${rec.total - rec.bandas.size}", color = Tinta.grisTexto, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Icono de una reacción: su emoji si lo tiene; si no, el símbolo, relleno y en su color al estar puesta. */
@Composable
fun IconoReaccionPA(t: TipoReaccion, activo: Boolean) {
    // t.icono wins over the emoji, and a blank emoji counts as absent, which leads to the symbol
    // branch.
    val texto = t.icono ?: t.emoji.takeIf { it.isNotBlank() }
    // Text icons dim to 0.6 alpha when inactive. Symbol icons switch to the filled variant and
    // their own colour when active, and use gray otherwise.
    if (texto != null) Text(texto, Modifier.alpha(if (activo) 1f else 0.6f), fontSize = 20.sp)
    else Icon(iconoSF(if (activo) t.sfLleno else t.sf), t.nombre, Modifier.size(22.dp), tint = if (activo) colorHex(t.colorPropio) else Tinta.gris)
}
