/*
 * Draws a community bingo card: a header with a target badge, title and summary pill, then a board
 * of task cells in rows of three with validated winning lines drawn over it. ComunidadBingoPA
 * validates the JSON, keeps only usable cells and hands a header and a board builder to
 * ContenedorFichaPA. The board lays cells out row by row with filasTableroPA, and lineasBingoPA
 * filters the lines against the filtered cell count. centroCasillaPA then turns each line's end
 * indices into fractional canvas points.
 */
package com.belradex.fitxo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

// Ficha "bingo" de Comunidad: la rejilla 3×3. Las casillas hechas se iluminan
// en verde y se trazan las líneas cantadas.

@Composable
fun ComunidadBingoPA(
    d: JsonObject,
    abrir: (destino: String) -> Unit,
    lanzar: (request: String, payload: Map<String, String>) -> Unit,
) {
    // Nothing is drawn when either id or titulo comes back null, so a card without them leaves no
    // empty frame.
    if (s(d, "id") == null || s(d, "titulo") == null) return
    val tablero = o(d, "tablero")
    // Cells lacking k or texto are dropped here, so later indices refer to positions in this
    // filtered list, not in the raw JSON array.
    val casillas = tablero?.let { objs(it, "casillas") }.orEmpty()
        .filter { s(it, "k") != null && s(it, "texto") != null }
    if (casillas.isEmpty()) return
    // The board builder reads tablero again and checks lines against casillas.size, the filtered
    // count, so a line index that points past the filtered cells is rejected.
    ContenedorFichaPA(
        d,
        false,
        abrir,
        lanzar,
        { CabeceraBingoPA(d) },
        { TableroBingoPA(casillas, lineasBingoPA(o(d, "tablero"), casillas.size)) },
    )
}

// Filas de la rejilla tras repartir las casillas en bloques de 3. No se
// asume que el tamaño sea múltiplo de 3: el último bloque llega con las que
// queden y la rejilla sigue siendo de 3 columnas.
internal fun filasTableroPA(n: Int): List<IntRange> =
    (0 until n step 3).map { inicio -> inicio until minOf(inicio + 3, n) }

// Líneas ganadoras validadas: líneas de EXACTAMENTE 3 índices, únicos y dentro
// del número real de casillas del tablero. Descarta entradas sucias o mal
// formadas en vez de dibujarlas con índices fuera de rango.
internal fun lineasBingoPA(t: JsonObject?, n: Int): List<List<Int>> {
    // Entries that are not arrays are dropped, and within a line any non-integer element is
    // skipped silently; [0,"x",4,8] therefore becomes [0,4,8] and can still pass.
    val lineas = (t?.get("lineas") as? JsonArray).orEmpty().mapNotNull { linea ->
        (linea as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
    }
    // With n = 9, [0,4,8] passes; [0,4,4] fails because its set has 2 elements; [6,7,9] fails
    // because 9 is out of range; [0,1] fails on size.
    return lineas.filter { linea ->
        linea.size == 3 && linea.toSet().size == 3 && linea.all { it in 0 until n }
    }
}

// Centro de una casilla en la rejilla 3×3, como fracción [0,1] de ancho y alto
// (fila-major, tres columnas).
internal fun centroCasillaPA(i: Int): Pair<Float, Float> = Pair(
    (i % 3 + 0.5f) / 3f,
    (i / 3 + 0.5f) / 3f,
)

/**
 * Arranges the header as two parts: first a row with the target and the title, then the summary
 * pill and the optional "cuando" line.
 */
@Composable
private fun CabeceraBingoPA(datos: JsonObject) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DianaPA()
            Spacer(Modifier.width(14.dp))
            // weight(1f) lets the title take whatever width is left after the 96dp target and the
            // 14dp spacer.
            Box(Modifier.weight(1f)) {
                TitularFichaPA(
                    s(datos, "titulo").orEmpty(),
                    s(datos, "subtitulo"),
                )
            }
        }
        val resumen = o(datos, "resumen")
        // Without a resumen object the pill shows "0" with an empty label rather than being
        // hidden.
        val valor = resumen?.let { s(it, "valor") } ?: "0"
        val etiqueta = resumen?.let { s(it, "texto") } ?: ""
        // A blank detalle counts as absent, so it never leaves a stray separator in front of
        // plazo.
        val detalle = resumen?.let { s(it, "detalle") }
            ?.takeIf { it.isNotBlank() }
        // With detalle "A" and plazo "B" this gives "A  ·  B". With only one of them it gives just
        // that one. With neither it gives an empty string.
        val detalleCompleto = listOfNotNull(detalle, s(datos, "plazo"))
            .joinToString("  ·  ")
        PastillaResumenFichaPA(valor, etiqueta, detalleCompleto)
        // "Cuando" solo se muestra si viene en los datos.
        s(datos, "cuando")?.let {
            Text(
                text = it,
                color = TonosRetosPA.gris,
                fontSize = 13.sp,
            )
        }
    }
}

// Diana del reto de bingo: anillos concéntricos rojo/blanco con el icono
// NorthEast en verde desplazado hacia arriba a la derecha.
@Composable
private fun DianaPA() {
    // The shadow is drawn without clipping, so the offset icon can spill outside the 96dp circle.
    Box(
        modifier = Modifier
            .size(96.dp)
            .shadow(
                elevation = 8.dp,
                shape = CircleShape,
                clip = false,
                ambientColor = Color(0x1A000000),
                spotColor = Color(0x1A000000),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The rings are listed largest first. Box stacks its children in order, so each smaller
        // disc paints over the previous one and leaves a band of the colour below it.
        val anillos: List<Pair<Int, Color>> = listOf(
            92 to TonosFichaPA.rojo,
            70 to Color.White,
            48 to TonosFichaPA.rojo,
            26 to Color.White,
            10 to TonosFichaPA.rojo,
        )
        for ((d, color) in anillos) {
            Box(
                modifier = Modifier
                    .size(d.dp)
                    .clip(CircleShape)
                    .background(color),
            )
        }
        // The 24dp offset up and right places the icon over the upper-right edge of the rings.
        Icon(
            imageVector = Icons.Filled.NorthEast,
            contentDescription = null,
            modifier = Modifier.size(34.dp).offset(x = 24.dp, y = (-24).dp),
            tint = TonosSietePA.verde,
        )
    }
}

// Rejilla 3×3 dentro de tarjeta con padding 10. Las casillas hechas se
// iluminan en verde y las líneas cantadas se trazan de centro a centro.
@Composable
private fun TableroBingoPA(casillas: List<JsonObject>, lineas: List<List<Int>>) {
    // The grid and the line canvas share this Box, so the canvas covers the same area as the grid.
    Box(
        modifier = tarjetaFichaPA(Modifier.fillMaxWidth()).padding(10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With 7 cells the rows are 0..2, 3..5 and 6..6. With 0 cells no rows are built,
            // although ComunidadBingoPA already returns early in that case.
            for (fila in filasTableroPA(casillas.size)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (i in fila) {
                        // Each cell gets equal weight, so the cells of a row split its width
                        // evenly.
                        CasillaBingoPA(casilla = casillas[i], modifier = Modifier.weight(1f))
                    }
                }
            }
        }
        // The canvas is declared after the Column so the lines paint on top of the cells.
        if (lineas.isNotEmpty()) {
            Canvas(Modifier.matchParentSize().padding(10.dp)) {
                for (linea in lineas) {
                    // Only the first and last indices set the stroke. For [2,4,6] it runs from
                    // (0.833, 0.167) to (0.167, 0.833) of the canvas, and the middle index only
                    // affects validation.
                    val inicio = centroCasillaPA(linea[0])
                    val fin = centroCasillaPA(linea[2])
                    // Round caps on a 6dp stroke at 65% alpha let the cell content stay visible
                    // under the line.
                    drawLine(
                        color = TonosSietePA.verde.copy(alpha = 0.65f),
                        start = Offset(inicio.first * size.width, inicio.second * size.height),
                        end = Offset(fin.first * size.width, fin.second * size.height),
                        strokeWidth = 6.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
}

// Casilla del bingo: icono, texto y, si aún no está hecha, lo que lleva. Las
// hechas van en verde con una marca de check en la esquina.
@Composable
private fun CasillaBingoPA(casilla: JsonObject, modifier: Modifier) {
    // This one flag drives the background, the icon tint, whether lleva shows and whether the
    // check badge appears.
    val hecha = b(casilla, "hecha")
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The 104dp minimum gives cells a common floor height. Because rows align to Top, a cell
        // with two lines of text can grow taller than its neighbours.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 104.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (hecha) TonosFichaPA.verdeCasilla else TonosSietePA.vacio.copy(alpha = 0.55f))
                .padding(horizontal = 4.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                imageVector = iconoSF(s(casilla, "sf")),
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = if (hecha) TonosSietePA.verde else TonosRetosPA.grisCifra,
            )
            Text(
                text = s(casilla, "texto").orEmpty(),
                color = Tinta.negro,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Cells that are done hide lleva entirely; cells that are not done show it only when
            // present.
            if (!hecha) {
                s(casilla, "lleva")?.let {
                    Text(
                        text = it,
                        color = TonosRetosPA.gris,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The badge is placed after the Column inside the same Box, so it overlays the cell's
        // top-right corner instead of taking layout space.
        if (hecha) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(TonosSietePA.verde),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = androidx.compose.ui.graphics.Color.White,
                )
            }
        }
    }
}
