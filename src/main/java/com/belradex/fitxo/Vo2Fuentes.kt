/*
 * Builds the VO2 max pieces of the health screen from JSON objects: a header with a gauge or a
 * large number plus a pill label, a card of source rows with an explanation, a tappable button for
 * logging a test, a chart legend, and a converter from JSON test entries to chart points. Every
 * composable reads its text and choices only from keys of the object it receives and keeps no
 * state of its own. The converter drops entries that lack a usable date or value and sorts the
 * rest by date before the chart receives them.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Exposure
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/**
 * Matching is exact and case-sensitive, so "cooper" gives the timer icon, while "Cooper", an
 * unknown key or null all give the plain circle.
 */
fun iconoFuenteVo2(icono: String?): ImageVector = when (icono) {
    "prueba" -> Icons.AutoMirrored.Filled.DirectionsRun
    "ajuste" -> Icons.Filled.Exposure
    "reloj" -> Icons.Filled.Watch
    "cooper" -> Icons.Filled.Timer
    else -> Icons.Filled.Circle
}

/**
 * The header shows either the gauge or the big number, never both, and the pill label appears
 * below whichever one is shown.
 */
@Composable
fun SaludCabeceraVo2Fuentes(f: JsonObject) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val medidor = f.o("medidor")
        // When a "medidor" object is present it replaces the numeric block entirely, so "texto"
        // and the unit line are ignored in that case.
        if (medidor != null) {
            SaludMedidor(medidor)
        } else {
            Column(
                modifier = Modifier.padding(top = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 76 sp value is limited to one line with an ellipsis, so a long value is cut
                // rather than wrapped.
                Text(
                    text = f.s("texto") ?: "",
                    color = TonoSalud.tinta,
                    fontSize = 76.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-1.5).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "ml/kg/min",
                    color = TonoSalud.gris,
                    fontSize = 19.sp,
                )
            }
        }

        // orEmpty folds a missing label and an empty label into one case, so in both the pill is
        // not drawn.
        val etiqueta = f.s("etiqueta").orEmpty()
        if (etiqueta.isNotEmpty()) {
            // A 50 percent corner radius makes the pill ends fully round at any height.
            val forma = RoundedCornerShape(50)
            // The clip comes before the background so the fill follows the pill shape, and the
            // padding comes last so it spaces the content inside the border.
            Row(
                modifier = Modifier
                    .clip(forma)
                    .background(TonoSalud.verde.copy(alpha = 0.12f))
                    .border(0.8.dp, TonoSalud.verde.copy(alpha = 0.25f), forma)
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only "prueba" selects the runner icon; any other value, including a missing one,
                // shows the watch, and iconoFuenteVo2 is not used here.
                Icon(
                    imageVector = if (f.s("manda") == "prueba")
                        Icons.AutoMirrored.Filled.DirectionsRun
                    else
                        Icons.Filled.Watch,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = TonoSalud.verde,
                )
                Text(
                    text = etiqueta,
                    color = TonoSalud.verde,
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun SaludTarjetaFuentesVo2(f: JsonObject) {
    // The text under "porQue" is shown even when the row list is empty, so only the card itself is
    // skipped.
    val filas = f.objs("filas")
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (filas.isNotEmpty()) {
            SaludTarjetaLimpia(horizontalPadding = 14.dp, verticalPadding = 10.dp) {
                // A divider is drawn before every row except the first, so three rows get two
                // dividers.
                filas.forEachIndexed { indice, fila ->
                    if (indice > 0) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(TonoSalud.borde),
                        )
                    }
                    FilaFuenteVo2(fila)
                }
            }
        }
        // A missing "porQue" still produces an empty Text, which keeps its place in the column
        // spacing.
        Text(
            text = f.s("porQue") ?: "",
            modifier = Modifier.padding(horizontal = 6.dp),
            color = TonoSalud.gris,
            fontSize = 14.5.sp,
            lineHeight = 19.sp,
        )
    }
}

@Composable
private fun FilaFuenteVo2(f: JsonObject) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The earlier width(30) constraint wins over the width from size, so the icon slot is 30
        // dp wide and 22 dp high, which keeps the text columns aligned across rows whatever icon
        // is chosen.
        Icon(
            imageVector = iconoFuenteVo2(f.s("icono")),
            contentDescription = null,
            modifier = Modifier
                .width(30.dp)
                .size(22.dp),
            tint = TonoSalud.verde,
        )
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(30.dp)
                .background(TonoSalud.borde),
        )
        // weight(1f) gives this column all the width left after the icon and the divider, so long
        // details wrap instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Bottom alignment lines up the 16 sp label with the larger 18 sp value along their
            // lower edge.
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The colon is always appended, so a missing "rotulo" renders as ":" alone.
                Text(
                    text = "${f.s("rotulo").orEmpty()}:",
                    color = TonoSalud.tinta,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = f.s("valor") ?: "",
                    color = TonoSalud.tinta,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                text = f.s("detalle") ?: "",
                color = TonoSalud.gris,
                fontSize = 14.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

@Composable
fun SaludBotonApuntarPruebaVo2(a: JsonObject, onClick: () -> Unit) {
    val forma = RoundedCornerShape(22.dp)
    // The clip precedes clickable, so the touch ripple stays inside the rounded shape, and the
    // padding comes after it, so the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(forma)
            .background(TonoSalud.verde.copy(alpha = 0.08f))
            .border(0.8.dp, TonoSalud.verde.copy(alpha = 0.22f), forma)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.DirectionsRun,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = TonoSalud.verde,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = a.s("texto") ?: "",
                color = TonoSalud.verde,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // The detail line is drawn only when "detalle" is present, while the title falls back
            // to an empty string.
            a.s("detalle")?.let { detalle ->
                Text(
                    text = detalle,
                    color = TonoSalud.gris,
                    fontSize = 14.sp,
                )
            }
        }
        // This 4 dp spacer adds to the row's 12 dp spacing, giving the trailing add icon a wider
        // gap.
        Spacer(modifier = Modifier.width(4.dp))
        Icon(
            imageVector = Icons.Filled.AddCircle,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = TonoSalud.verde,
        )
    }
}

fun pruebasGraficaVo2(f: JsonObject?): List<PruebaGraficaVo2> {
    // A null object or a missing "pruebas" list yields an empty list rather than null.
    val resultado = f?.objs("pruebas")?.mapNotNull { p ->
        val fecha = SaludFechas.fecha(p.s("t")) ?: return@mapNotNull null
        val valor = p.d("v") ?: return@mapNotNull null
        PruebaGraficaVo2(
            t = fecha,
            v = valor,
            texto = p.s("texto").orEmpty(),
            fecha = p.s("fecha").orEmpty(),
            cinta = p.s("tipo") == "esfuerzo",
        )
    }?.sortedBy { it.t } ?: listOf()
    return resultado
}

/**
 * The legend pairs a colored line for the watch series with the runner and timer icons for tests,
 * and a null text falls back to trS of a default label.
 */
@Composable
fun LeyendaFuentesVo2(color: Color, textoReloj: String?, textoPruebas: String?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The swatch is a 22 by 4 dp bar in the caller's color, while both test icons always use
        // the fixed green tone.
        Box(
            modifier = Modifier
                .width(22.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(color),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = textoReloj ?: trS("Reloj"),
            color = TonoSalud.gris,
            fontSize = 12.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.width(14.dp))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.DirectionsRun,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = TonoSalud.verde,
        )
        Icon(
            imageVector = Icons.Filled.Timer,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = TonoSalud.verde,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = textoPruebas ?: trS("Pruebas"),
            color = TonoSalud.gris,
            fontSize = 12.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
