package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// =============================================================================
// ComunidadRacha.kt — Racha.PA.
//
// Todo el contenido llega del servidor. El calendario se dibuja por FILAS de 7
// sobre la lista `dias`, en su orden, SIN fila de cabecera de letras (cada día
// trae su letra). Estados: hecho(✓ verde)·fallo(✗ gris)·comodin(🌙 azul)·
// hoy(aro verde)·futuro(vacío). Bajo cada casilla va su `fecha`; en el día
// actual, el texto de hoy. Layout distribuido (Row+weight) para las 7 casillas.
//
// Los bloques opcionales (hoy/comodines) se ignoran si vienen sin campos mínimos.
// =============================================================================

@Composable
fun ComunidadRachaPA(d: JsonObject, abrir: (String) -> Unit, lanzar: (String, Map<String, String>) -> Unit) {
    // Without id or titulo the whole card is skipped and nothing is drawn.
    if (d.s("id") == null || d.s("titulo") == null) return
    ContenedorFichaPA(d, true, abrir, lanzar, {
        CabeceraRachaPA(d)
    }) {
        // The calendar is drawn whenever the object exists. Hoy needs valor and comodines needs
        // cifra, or the block is left out.
        d.o("calendario")?.let { CalendarioRachaPA(it) }
        d.o("hoy")?.takeIf { it.s("valor") != null }?.let { HoyRachaPA(it) }
        d.o("comodines")?.takeIf { it.s("cifra") != null }?.let { ComodinesRachaPA(it) }
    }
}

/** Filas de 7 del calendario sobre los índices 0..n-1; la última fila puede
 *  quedar más corta. */
internal fun filasCalendarioPA(n: Int): List<IntRange> =
    (0 until n step 7).map { it until minOf(it + 7, n) }

/** Color de una casilla según su `estado`; cualquier otro estado usa el color
 *  vacío. */
fun colorDiaRachaPA(estado: String?) = when (estado) {
    "hecho" -> TonosSietePA.verde
    "fallo" -> TonosFichaPA.grisFallo
    "comodin" -> TonosFichaPA.azul
    else -> TonosSietePA.vacio // futuro y resto
}

/** Símbolo de la casilla/leyenda por estado. */
private fun simboloDiaRachaPA(estado: String?) = when (estado) {
    "hecho" -> Icons.Filled.Check
    "fallo" -> Icons.Filled.Close
    "comodin" -> Icons.Filled.Bedtime
    else -> null // sin símbolo
}

// ── Cabecera: fuego grande decorativo + [Titulo] + racha grande + detalle ────

@Composable
private fun CabeceraRachaPA(d: JsonObject) {
    // El fuego decorativo va arriba a la derecha, en un lienzo fijo; la columna
    // de texto deja hueco a la derecha (padding end) para no pisarlo.
    Box(Modifier.fillMaxWidth()) {
        // FUEGO: lienzo FIJO de 130dp con halo radial rosa (degradado a
        // transparente), dos llamas superpuestas y un puntito destello arriba.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .size(130.dp)
                .offset(10.dp, (-14).dp),
            contentAlignment = Alignment.Center
        ) {
            // The halo fills the whole 130dp canvas. The offset shifts the drawing right and up
            // without changing the space the canvas takes in layout.
            Box(
                Modifier
                    .size(130.dp)
                    .background(
                        Brush.radialGradient(
                            listOf(TonosFichaPA.rosa.copy(alpha = 0.26f), Color.Transparent)
                        ),
                        CircleShape
                    )
            )
            // Llama grande rosa al fondo y, delante, otra pequeña amarilla
            // desplazada hacia abajo.
            Icon(
                Icons.Filled.LocalFireDepartment, null, Modifier.size(84.dp), TonosFichaPA.rosa
            )
            // The small flame is moved 16dp down from the centre so it sits in the lower part of
            // the large one.
            Icon(
                Icons.Filled.LocalFireDepartment,
                null,
                Modifier
                    .size(36.dp)
                    .offset(y = 16.dp),
                tint = TonosFichaPA.amarillo.copy(alpha = 0.9f)
            )
            // Puntito destello arriba a la derecha del lienzo.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 22.dp, end = 18.dp)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(TonosFichaPA.amarillo.copy(alpha = 0.85f))
            )
        }
        // TEXTO clavado a la IZQUIERDA, con hueco a la derecha para el fuego.
    Column(
        Modifier.padding(end = 104.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // titulo cannot be null here because ComunidadRachaPA returns early without it.
        Text(
            text = d.s("titulo") ?: "",
            color = Tinta.negro,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 34.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // Row returns Unit, so let yields a non-null value whenever racha has a valor. The
        // subtitulo fallback appears only when racha is missing or has no valor.
        d.o("racha")?.takeIf { it.s("valor") != null }?.let { racha ->
            // Círculo con fuego + (rótulo + valor en verde); el detalle debajo.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This is the same CircleShape as the imported one, only written with its full
                // name.
                Box(
                    Modifier.size(54.dp).clip(androidx.compose.foundation.shape.CircleShape)
                        .background(TonosFichaPA.rosaFondo),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Filled.LocalFireDepartment, null, Modifier.size(30.dp), TonosFichaPA.rosa) }
                Spacer(Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // When the server sends no rotulo, the label falls back to a fixed text in the
                    // app's language.
                    val rotulo = racha.s("rotulo") ?: tPA("Racha actual:", "Current streak:")
                    val valor = racha.s("valor") ?: ""
                    // Todo el bloque de racha, una línea sola, valor en VERDE.
                    Text(text = buildAnnotatedString {
                        // The trailing space keeps the label apart from the green value that
                        // follows in the same line.
                        withStyle(SpanStyle(Tinta.negro, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)) { append("$rotulo ") }
                        withStyle(SpanStyle(TonosSietePA.verdeTexto, fontSize = 24.sp, fontWeight = FontWeight.Bold)) { append(valor) }
                    }, maxLines = 1)
                    // El servidor decide el `detalle` y SI aparece (puede faltar).
                    racha.s("detalle")?.takeIf { it.isNotBlank() }?.let { det ->
                        Text(text = det, color = TonosRetosPA.gris, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        } ?: d.s("subtitulo")?.takeIf { it.isNotBlank() }?.let {
            Text(text = it, color = TonosRetosPA.gris, fontSize = 16.sp)
        }
        // Plazo and cuando are shown whenever present, whether or not racha or subtitulo appeared.
        d.s("plazo")?.let { PlazoFichaPA(it) }
        d.s("cuando")?.let { Text(text = it, color = TonosRetosPA.gris, fontSize = 13.sp) }
        }
    }
}

// ── Calendario ───────────────────────────────────────────────────────────────

@Composable
private fun CalendarioRachaPA(c: JsonObject) {
    val dias = c.objs("dias")
    val hoyTexto = c.s("hoyTexto") ?: tPA("Hoy", "Today")
    // Entries without k or with blank texto are dropped first, so the equal weights below are
    // shared only among the entries shown.
    val leyenda = c.objs("leyenda").filter { it.s("k") != null && !it.s("texto").isNullOrBlank() }
    Column(
        Modifier.fillMaxWidth().tarjetaFichaPA().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The fallback label is fixed text and does not depend on how many days arrive.
        Text(
            text = c.s("rotulo") ?: tPA("Tu racha de 14 días", "Your 14-day streak"),
            color = Tinta.negro, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // Each row gives its cells equal weight within that row alone. With 16 days the rows are
        // 0..6, 7..13 and 14..15, and the two cells of the last row spread over the full width.
        // With no days, no rows are drawn.
        filasCalendarioPA(dias.size).forEach { rango ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // i stays within 0..dias.size-1 because the ranges come from
                // filasCalendarioPA(dias.size).
                rango.forEach { i -> DiaRachaPA(dias[i], hoyTexto, Modifier.weight(1f)) }
            }
        }
        if (leyenda.isNotEmpty()) {
            // Leyenda del servidor: cada entrada (puntito + texto) con el mismo
            // peso, repartidas a lo ancho bajo el calendario.
            Row(
                Modifier.fillMaxWidth().padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Every entry gets the same width whatever its text length. Long text is cut with
                // an ellipsis on one line.
                leyenda.forEach { item ->
                    Row(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // k is non-null here because the filter above required it.
                        PuntitoRachaPA(item.s("k"))
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = item.s("texto") ?: "",
                            color = TonosRetosPA.gris, fontSize = 11.sp, lineHeight = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}

/** Una casilla del calendario: letra, círculo con el estado y debajo la fecha
 *  (en el día actual, el texto de hoy). El día actual lleva además un aro
 *  verde suave y su texto más grande, en negrita y verde. */
@Composable
private fun DiaRachaPA(dia: JsonObject, hoyTexto: String, modifier: Modifier) {
    // A missing estado is treated as "futuro", so it takes the empty look in the else branch
    // below.
    val estado = dia.s("estado") ?: "futuro"
    // The ring, pale fill and the hoyTexto label below follow this flag, while the inner circle
    // follows estado. A day can be "hecho" and still be marked as today.
    val esHoy = dia.b("hoy")
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fallback dot keeps the letter line present, so cells without a letra stay level with
        // the rest of the row.
        Text(
            text = dia.s("letra") ?: "·",
            color = TonosRetosPA.gris,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        // Aro + fondo verde suave alrededor de la casilla SOLO en el día actual;
        // el resto de días lo llevan transparente.
        Box(
            Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(if (esHoy) TonosSietePA.verde.copy(alpha = 0.16f) else Color.Transparent)
                .border(
                    if (esHoy) 1.5.dp else 0.dp,
                    if (esHoy) TonosSietePA.verde.copy(alpha = 0.45f) else Color.Transparent,
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The "hoy" state never reaches colorDiaRachaPA; it gets its own white circle with a
            // green ring.
            when (estado) {
                "hoy" -> {
                    // Círculo blanco con anillo verde.
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                            .border(2.dp, TonosSietePA.verde, CircleShape)
                    )
                }
                "fallo", "hecho", "comodin" -> {
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(colorDiaRachaPA(estado)),
                        contentAlignment = Alignment.Center
                    ) {
                        // All three states here have a symbol, so this let always draws an icon.
                        simboloDiaRachaPA(estado)?.let {
                            // Sobre el gris del fallo, símbolo en tono oscuro.
                            Icon(
                                it, null, Modifier.size(18.dp),
                                if (estado == "fallo") TonosFichaPA.grisFalloTexto else Color.White
                            )
                        }
                    }
                }
                else -> {
                    // Estado VACÍO (futuro y desconocidos): velo suave + aro fino.
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(TonosSietePA.vacio.copy(alpha = 0.5f))
                            .border(1.5.dp, TonosRetosPA.raya, CircleShape)
                    )
                }
            }
        }
        // On the current day the date is replaced by hoyTexto and is never shown alongside it.
        Text(
            text = if (esHoy) hoyTexto else (dia.s("fecha") ?: ""),
            color = if (esHoy) TonosSietePA.verdeTexto else TonosRetosPA.gris,
            fontSize = if (esHoy) 13.sp else 11.sp,
            fontWeight = if (esHoy) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1
        )
    }
}

/** Puntito de la leyenda (misma paleta que las casillas, escala 16dp). */
@Composable
private fun PuntitoRachaPA(k: String?) {
    if (k == "hoy") {
        // Padding comes after the background and before the border. The pale fill covers all 16dp,
        // and the ring is drawn on the inner 12dp, echoing the today casilla.
        Box(
            Modifier
                .size(16.dp)
                .clip(CircleShape)
                .background(TonosSietePA.verde.copy(alpha = 0.16f))
                .padding(2.dp)
                .border(1.5.dp, TonosSietePA.verde, CircleShape),
        )
    } else {
        // Keys other than hecho, fallo or comodin get the empty colour with no symbol.
        Box(
            Modifier
                .size(16.dp)
                .clip(CircleShape)
                .background(colorDiaRachaPA(k)),
            contentAlignment = Alignment.Center
        ) {
            simboloDiaRachaPA(k)
                ?.let { Icon(it, null, Modifier.size(10.dp), if (k == "fallo") TonosFichaPA.grisFalloTexto else Color.White) }
        }
    }
}

// ── Hoy: progreso del día ────────────────────────────────────────────────────

@Composable
private fun HoyRachaPA(h: JsonObject) {
    // A missing value falls back to 0, and out-of-range values are clamped. For example, 130
    // becomes 100 and -5 becomes 0.
    val pct = h.enteroPA("pct")?.coerceIn(0, 100) ?: 0
    Row(Modifier.fillMaxWidth().tarjetaFichaPA().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        CirculoFichaPA(Icons.AutoMirrored.Filled.DirectionsRun, TonosSietePA.verde, 56.dp)
        Spacer(Modifier.width(14.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Rótulo y detalle en negro; solo la cifra va en VERDE dentro del
            // mismo texto.
            val hRotulo = h.s("rotulo") ?: tPA("Hoy:", "Today:")
            // The caller only shows this block when valor exists, so the empty fallback is not
            // reached from ComunidadRachaPA.
            val hValor = h.s("valor") ?: ""
            val hDetalle = h.s("detalle")
            Text(text = buildAnnotatedString {
                withStyle(SpanStyle(Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.Bold)) { append("$hRotulo ") }
                withStyle(SpanStyle(TonosSietePA.verdeTexto, fontSize = 20.sp, fontWeight = FontWeight.Bold)) { append(hValor) }
                // Only a missing detalle is skipped. Any other value is appended after a space in
                // the same bold black style as the label.
                if (hDetalle != null) {
                    withStyle(SpanStyle(Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.Bold)) { append(" $hDetalle") }
                }
            }, maxLines = 2)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The fill width is pct / 100 with a floor of 0.04. For example, pct 1 draws at
                // 4%, pct 50 at half the track, and pct 0 draws no fill.
                Box(Modifier.weight(1f).height(12.dp).clip(RoundedCornerShape(50)).background(TonosRetosPA.pista)) {
                    // Sin progreso se ve solo la pista; a partir de ahí la barra
                    // tiene un ancho mínimo visible (4%).
                    if (pct > 0) Box(Modifier.fillMaxWidth(maxOf(pct / 100f, 0.04f)).height(12.dp).clip(RoundedCornerShape(50)).background(TonosSietePA.botonVerde))
                }
                Spacer(Modifier.width(10.dp))
                // Porcentaje también en VERDE.
                Text(text = "$pct%", color = TonosSietePA.verdeTexto, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// ── Comodines ────────────────────────────────────────────────────────────────

@Composable
private fun ComodinesRachaPA(c: JsonObject) {
    Row(Modifier.fillMaxWidth().tarjetaFichaPA().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        CirculoFichaPA(Icons.Filled.Bedtime, TonosFichaPA.azul, 56.dp)
        Spacer(Modifier.width(14.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Título en negrita, a UN renglón con elipsis.
            Text(
                text = c.s("titulo") ?: tPA("Comodines", "Wildcards"), color = Tinta.negro,
                fontSize = 18.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // El servidor manda la cifra desglosada; el cliente solo la inserta.
            Text(text = buildAnnotatedString {
                // Blank antes or despues are dropped along with their separating space, so the
                // cifra never gains a stray leading or trailing space.
                c.s("antes")?.takeIf { it.isNotBlank() }?.let { a -> withStyle(SpanStyle(Tinta.negro)) { append("$a ") } }
                // cifra is present because the caller checks it before showing this block.
                withStyle(SpanStyle(TonosSietePA.verdeTexto, fontWeight = FontWeight.Bold)) { append(c.s("cifra") ?: "") }
                c.s("despues")?.takeIf { it.isNotBlank() }?.let { a -> withStyle(SpanStyle(Tinta.negro)) { append(" $a") } }
            }, fontSize = 16.sp, maxLines = 2)
            // Detalle breve, solo si el servidor lo manda no vacío.
            c.s("detalle")?.takeIf { it.isNotBlank() }?.let { det ->
                Text(text = det, color = TonosRetosPA.gris, fontSize = 13.sp, lineHeight = 16.sp)
            }
        }
    }
}
