/*
 * Compose pieces that draw the live run screen: turn-by-turn guidance, the current interval, plan
 * and goal status, heart-rate zones, a finish dialog and action buttons. Every composable is
 * stateless. It draws only from the view object or plain values the caller passes, and it reports
 * taps only through the lambdas it is given. The language comes from Idioma.en on the current
 * context, and true selects the English strings. Figures that change while running use the shared
 * tabular-digit style so they keep a steady width. textoQueda builds the same "remaining of total"
 * clock text as a plain string.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.material.icons.filled.Straight
import androidx.compose.material.icons.filled.TurnLeft
import androidx.compose.material.icons.filled.TurnRight
import androidx.compose.material.icons.filled.TurnSharpLeft
import androidx.compose.material.icons.filled.TurnSharpRight
import androidx.compose.material.icons.filled.TurnSlightLeft
import androidx.compose.material.icons.filled.TurnSlightRight
import androidx.compose.material.icons.filled.UTurnLeft
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Cifras de ancho fijo para que los números no bailen al cambiar. */
private val numeros = TextStyle(fontFeatureSettings = "tnum")

/** Glifo de una `GiroRuta`. */
fun iconoGiro(g: GiroRuta?): ImageVector =
    when (g) {
        // The when has no else branch, so every GiroRuta value must appear here. A constant added
        // to GiroRuta will not compile until it is mapped to a glyph.
        null -> Icons.Filled.NearMe          // sin siguiente giro
        GiroRuta.DERECHA -> Icons.Filled.TurnRight
        GiroRuta.IZQUIERDA -> Icons.Filled.TurnLeft
        GiroRuta.CERRADA_DERECHA -> Icons.Filled.TurnSharpRight
        GiroRuta.CERRADA_IZQUIERDA -> Icons.Filled.TurnSharpLeft
        GiroRuta.LIGERA_DERECHA -> Icons.Filled.TurnSlightRight
        GiroRuta.LIGERA_IZQUIERDA -> Icons.Filled.TurnSlightLeft
        GiroRuta.MEDIA_VUELTA -> Icons.Filled.UTurnLeft
        GiroRuta.LLEGADA -> Icons.Filled.SportsScore
        GiroRuta.RECTO -> Icons.Filled.Straight
    }

/** Guía de navegación en la tira: el siguiente giro, o un aviso si te sales
 *  de la ruta. */
@Composable
fun TarjetaGuiaGps(v: VistaGuia, color: Color, quitar: () -> Unit) {
    // Off-route and arrival each get a fixed colour of their own. Every other state uses the
    // colour the caller passes, so the card can match the current screen theme.
    val colorFondo = when (v.estado) {
        VistaGuia.Estado.FUERA -> Color(0xFFFF9500)
        VistaGuia.Estado.LLEGADO -> Color(0xFF34C759)
        else -> color
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colorFondo)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The off-route warning replaces the turn glyph entirely, so the next turn is not shown
        // while the runner is off the route.
        Icon(
            if (v.estado == VistaGuia.Estado.FUERA) Icons.Filled.Warning
            else iconoGiro(v.giro),
            null,
            Modifier.size(34.dp), tint = Color.White
        )
        Spacer(Modifier.width(10.dp))
        // The weight makes the text column take all the width left over after the two icons. Long
        // titles therefore get an ellipsis instead of pushing the close button off the card.
        Column(Modifier.weight(1f)) {
            Text(
                v.titulo, color = Color.White, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis, style = numeros
            )
            Text(
                v.detalle, color = Color.White.copy(alpha = 0.95f), fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The remaining line appears only when quedan is non-null. Otherwise the card shrinks
            // to two text rows.
            v.quedan?.let {
                Text(
                    it, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = numeros
                )
            }
        }
        // The modifier order matters here. Clipping before clickable keeps the ripple circular,
        // and padding after clickable makes the whole 28 dp the touch target while the glyph is
        // drawn 4 dp inside it.
        Icon(
            Icons.Filled.Close, null,
            Modifier
                .size(28.dp)
                .clip(CircleShape)
                .clickable(onClick = quitar)
                .padding(4.dp),
            tint = Color.White
        )
    }
}

/** Tramo en curso: rótulo, cifra grande con su unidad, zona, barra de
 *  progreso y lo que viene después. */
@Composable
fun TramoEnDirectoGps(v: VistaTramo) {
    // Once the interval is finished, the panel takes the colour of the "enfriar" type whatever
    // v.tipo holds. ORing with 0xFF000000 sets the alpha byte to full, so the colour is opaque
    // even if the helper returns no alpha.
    val colorTramo = Color(TipoTramo.color(if (v.terminado) "enfriar" else v.tipo) or 0xFF000000)
    // This fixed dark ink is used for every text and bar in the panel. BotonCambiarTramoGps uses
    // the same value on the same type colours.
    val colorTexto = Color(0xFF002826)
    // True selects English. The value is passed down to the zone chip so it matches the rest of
    // the panel.
    val idioma = Idioma.en(LocalContext.current)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(colorTramo)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                v.rotulo, Modifier.weight(1f),
                color = colorTexto, fontSize = 13.sp, fontWeight = FontWeight.Black,
                letterSpacing = 1.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The "n/total" counter is hidden when total is zero or less, for example for an open
            // interval with no count.
            if (v.total > 0) {
                Text(
                    "${v.n}/${v.total}", color = colorTexto.copy(alpha = 0.8f),
                    fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
            }
        }
        // Bottom alignment sits the small unit against the base of the 40 sp number. The 7 dp
        // bottom padding on the unit lifts it roughly onto the number's baseline.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                v.numero, color = colorTexto, fontSize = 40.sp,
                fontWeight = FontWeight.Black,
                style = numeros
            )
            v.unidad?.let {
                Text(
                    it, Modifier.padding(bottom = 7.dp), color = colorTexto,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
            }
            // The flexible spacer pushes the zone chip to the right edge, however wide the number
            // and unit are.
            Spacer(Modifier.weight(1f))
            v.zona?.let { ZonaChipGps(it, idioma) }
        }
        // Progreso del tramo: la barra se llena a medida que baja lo que queda.
        val dura = v.dura
        // Copying both values into locals lets the null checks below smart-cast them for the
        // division.
        val queda = v.queda
        // Requiring dura > 0 avoids dividing by zero. If either value is null, the bar is left out
        // entirely rather than drawn empty.
        if (dura != null && queda != null && dura > 0) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(colorTexto.copy(alpha = 0.15f))
            ) {
                // The filled share is 1 - queda/dura, clamped to 0..1. For example, dura 600 and
                // queda 150 give 1 - 0.25 = 0.75, so three quarters of the bar is filled. If queda
                // is greater than dura, the result is negative and clamps to an empty bar.
                Box(
                    Modifier
                        .fillMaxWidth((1f - queda.toFloat() / dura).coerceIn(0f, 1f))
                        .height(5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(colorTexto.copy(alpha = 0.7f))
                )
            }
        }
        // This shows what comes next and is always present, limited to one line.
        Text(
            v.despues, color = colorTexto.copy(alpha = 0.85f), fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Chip de zona: punto del color de la zona y su texto. */
@Composable
fun ZonaChipGps(z: ZonasTramo, idioma: Boolean) {
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.85f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot takes the colour of the zone where the range starts (desde), even when the range
        // spans several zones.
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(Color(ZonasColor.color(z.desde) or 0xFF000000))
        )
        // The leading space separates the text from the dot, since the row has no spacer between
        // them.
        Text(
            " " + z.texto(idioma), color = Tinta.negro, fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** Cinta del tramo del plan: tipo, zona, tiempo que queda e intervalo; debajo,
 *  un subtítulo opcional. */
@Composable
fun CintaTramoPlanGps(a: IntervaloActual, tramo: ZonasTramo?, subtitulo: String?) {
    val idioma = Idioma.en(LocalContext.current)
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // This ribbon uses the plan palette (colorPlan) rather than the live-interval palette,
        // forced fully opaque.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(50))
                .background(Color(TipoTramo.colorPlan(a.tipo) or 0xFF000000))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The guide name for the type, translated by the language flag and shown in capitals.
            Text(
                HablaTramos.nombreGuia(a.tipo, idioma).uppercase(), color = Color.White,
                fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp
            )
            // The chip and its gap appear only when a zone range is known for this step.
            if (tramo != null) {
                Spacer(Modifier.width(8.dp))
                ZonaChipGps(tramo, idioma)
            }
            // The spacer pushes the clock and the counter to the right end of the ribbon.
            Spacer(Modifier.weight(1f))
            // a.quedan is formatted by CifrasGps.reloj. The tabular digits stop the ribbon
            // shifting as the seconds tick.
            Text(
                CifrasGps.reloj(a.quedan), color = Color.White, fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                style = numeros
            )
            // The two leading spaces keep "n/total" apart from the clock without a separate
            // spacer.
            Text(
                "  " + a.n + "/" + a.total, color = Color.White.copy(alpha = 0.8f),
                fontSize = 12.sp
            )
        }
        // The centred subtitle under the ribbon is drawn only when the caller passes one.
        subtitulo?.let {
            Text(
                it, Modifier.fillMaxWidth(), color = Tinta.grisTexto, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Cápsula del objetivo: texto y detalle en el color de su tono; con
 *  progreso (0..1), una barra debajo. */
@Composable
fun CapsulaObjetivoGps(c: CapsulaObjetivo, color: Color) {
    // Any tone not listed here falls back to the caller's colour. The chosen tone colours the text
    // and progress bar and, at low alpha, the background.
    val tono = when (c.tono) {
        CapsulaObjetivo.Tono.BIEN -> Color(0xFF1E9E48)
        CapsulaObjetivo.Tono.MAL -> Color(0xFFE5342B)
        CapsulaObjetivo.Tono.GRIS -> Tinta.grisTexto
        else -> color
    }
    // The background is the tone at 10% alpha, so text drawn in the full tone stays legible on it.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(tono.copy(alpha = 0.1f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                c.texto, Modifier.weight(1f), color = tono, fontSize = 13.sp,
                fontWeight = FontWeight.Black, letterSpacing = 0.8.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = numeros
            )
            // The optional detail sits at the right in neutral black, so only the main text
            // carries the tone.
            c.detalle?.let {
                Text(
                    it, color = Tinta.negro, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = numeros
                )
            }
        }
        // Progress is clamped to 0..1 before it sets the fill width. For example, 1.3 draws a full
        // bar and -0.2 an empty one.
        c.progreso?.let {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0x1A000000))
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(it.toFloat().coerceIn(0f, 1f))
                        .height(5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(tono)
                )
            }
        }
    }
}

/** Pulso en ppm y su zona; con [maximaSimple], una barra de 5 zonas con la
 *  actual resaltada. */
@Composable
fun PulsoZonasGps(ppm: Int, maximaSimple: Pair<Int, Double>?) {
    val idioma = Idioma.en(LocalContext.current)
    // The zone is computed only when the maximaSimple pair is given. Its two parts are passed in
    // order to EscalaPulso.zona.
    val zona = if (maximaSimple != null) EscalaPulso.zona(ppm, maximaSimple.first, maximaSimple.second)
        else null
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Favorite, null, Modifier.size(16.dp), tint = Color(0xFFFF2D55))
            Text(
                " $ppm", color = Tinta.negro, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                style = numeros
            )
            Text(" ppm", color = Tinta.grisTexto, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // The coloured dot and the "Zone N · name" label appear only when a zone was computed.
            if (zona != null) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(Color(ZonasColor.color(zona) or 0xFF000000)))
                Text(
                    (if (idioma) " Zone " else " Zona ") + zona + " · " + ZonasColor.nombre(zona, idioma),
                    color = Tinta.negro, fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
            }
        }
        // The five-segment bar needs the same pair as the zone, so without it only the ppm row is
        // shown.
        if (maximaSimple != null) {
            Box(Modifier.fillMaxWidth().height(8.dp)) {
                // The clip sits on the row, not on each segment. Only the outer ends of the whole
                // bar are rounded, and the segments meet with square edges.
                Row(
                    Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50)),
                    verticalAlignment = Alignment.Top
                ) {
                    // Zones are fixed at 1..5, each taking an equal fifth of the width. The
                    // current zone is fully opaque and the rest are drawn at 35% alpha. A zone
                    // value outside 1..5 leaves every segment dimmed.
                    for (z in 1..5) {
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .background(
                                    Color(ZonasColor.color(z) or 0xFF000000).copy(
                                        alpha = if (zona != null && z == zona) 1f else 0.35f
                                    )
                                )
                        )
                    }
                }
            }
        }
    }
}

/** Diálogo al terminar la sesión: terminar y guardar, o seguir corriendo. */
@Composable
fun DialogoSesionTerminadaGps(terminar: () -> Unit, seguir: () -> Unit) {
    val idioma = Idioma.en(LocalContext.current)
    // The empty onDismissRequest means tapping outside the dialog or pressing back does not close
    // it. The runner has to pick one of the two buttons.
    AlertDialog(
        onDismissRequest = { },
        title = { Text(if (idioma) "Session finished!" else "¡Sesión terminada!") },
        text = {
            Text(
                if (idioma) {
                    "Great job. If you don't touch anything, it's saved by itself in 3 minutes."
                } else {
                    "Buen trabajo. Si no tocas nada, se guarda sola en 3 minutos."
                }
            )
        },
        confirmButton = {
            TextButton(onClick = terminar) {
                // Only the confirming action is drawn bold in a fixed colour, which sets it apart
                // from "keep running".
                Text(if (idioma) "Finish and save" else "Terminar y guardar", color = Color(0xFF1E9E48), fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = seguir) { Text(if (idioma) "Keep running" else "Seguir corriendo") }
        }
    )
}

/** Botón "Cambiar de tramo", del color del tipo de tramo. */
@Composable
fun BotonCambiarTramoGps(tipo: String, onClick: () -> Unit) {
    val idioma = Idioma.en(LocalContext.current)
    // The button is filled with the colour of the given interval type, forced fully opaque.
    Row(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(50))
            .background(Color(TipoTramo.color(tipo) or 0xFF000000))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This dark ink matches colorTexto in TramoEnDirectoGps and is drawn on the same type
        // colours.
        Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(20.dp), tint = Color(0xFF002826))
        Text(
            "  " + (if (idioma) "Switch interval" else "Cambiar de tramo"), color = Color(0xFF002826),
            fontSize = 17.sp, fontWeight = FontWeight.Bold
        )
    }
}

/** Botón para pasar al otro deporte, con su color y su icono. */
@Composable
fun BotonPasarDeporteGps(actual: String, onClick: () -> Unit) {
    val idioma = Idioma.en(LocalContext.current)
    // Both the background colour and the sport icon describe the sport the button switches to, not
    // the current one.
    val otro = CambiosDeporte.otro(actual)
    Row(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(50))
            .background(colorDeporteGps(otro))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.Autorenew, contentDescription = null,
            modifier = Modifier.size(17.dp), tint = Color.White
        )
        Spacer(Modifier.width(6.dp))
        // The glyph name comes from iconoDeporteGps for the other sport and is resolved to a
        // vector by iconoSF.
        Icon(
            iconoSF(iconoDeporteGps(otro)), contentDescription = null,
            modifier = Modifier.size(21.dp), tint = Color.White
        )
        // The label text comes from the current sport and the language flag, not from the other
        // sport, and is limited to one line.
        Text(
            "  " + CambiosDeporte.textoBoton(actual, idioma), color = Color.White,
            fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

/** Línea única de cifras: "quedan <queda> de <total>". */
fun textoQueda(queda: Int, total: Int, idioma: Boolean): String =
    (if (idioma) "left " else "quedan ") + CifrasGps.reloj(queda) +
        (if (idioma) " of " else " de ") + CifrasGps.reloj(total)
