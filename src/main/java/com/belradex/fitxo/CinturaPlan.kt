/*
 * Builds a plan screen from one JSON object. CinturaPlanCP checks a fixed list of keys and hands
 * each section it finds to a private card composable. Taps either toggle a local expand flag or
 * pass a route string to abrir or an action object to lanzar. Where both are possible, the action
 * is tried first. The only state here is expand/selection flags created with remember and no key,
 * so they survive recomposition even when a different payload arrives at the same position.
 */
package com.belradex.fitxo

import androidx.compose.animation.animateContentSize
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.serialization.json.JsonObject

/**
 * The progress-bar fill in TarjetaHoyCP and the session start button in SesionCP share this
 * gradient, so changing it restyles both.
 */
private val degradadoCP = Brush.horizontalGradient(listOf(Tinta.turquesa, Tinta.turquesaClaro))

/**
 * Sections are emitted in the order below, whatever the key order in the JSON. A missing key just
 * drops its section, and the 18.dp spacing falls only between sections actually shown.
 */
@Composable
fun CinturaPlanCP(d: JsonObject, abrir: (String) -> Unit, lanzar: (JsonObject) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        d.o("cintura")?.let { c -> TarjetaHoyCP(c) }
        d.o("medir")?.let { m -> MedirCP(m, abrir) }
        d.o("sesion")?.let { s -> SesionCP(s, abrir, lanzar) }
        // "nivel" and "dias" both go through BarraCP, so both payloads need the same
        // "rotulo"/"barra"/"opciones" shape.
        d.o("nivel")?.let { n -> BarraCP(n, abrir, lanzar) }
        d.o("dias")?.let { di -> BarraCP(di, abrir, lanzar) }
        d.o("semanas")?.let { s -> SemanasCP(s) }
        // A present "fundamentos" object always shows a link. Without "texto" the label is empty,
        // and without "ruta" the tap does nothing.
        d.o("fundamentos")?.let { f ->
            val texto = f.s("texto") ?: ""
            EnlaceCP(texto) { f.s("ruta")?.let(abrir) }
        }
        // The tap sends the nested "accion" object to lanzar. There is no route fallback here, so
        // without "accion" the text is visible but inert. clip comes before clickable so the
        // ripple stays inside the rounded shape.
        d.o("dejar")?.let { de ->
            val texto = de.s("texto") ?: ""
            Text(
                text = texto,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .clickable { de.o("accion")?.let(lanzar) }.padding(vertical = 10.dp),
                color = Tinta.mal,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
        // An empty note is skipped like a missing one, so it adds no extra spacedBy gap at the
        // bottom.
        d.s("nota")?.takeIf { it.isNotEmpty() }?.let { nota ->
            Text(
                text = nota,
                modifier = Modifier.fillMaxWidth(),
                color = Tinta.grisTexto,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

// MARK: - Card base

private fun Modifier.tarjetaCP() = this
    .fillMaxWidth()
    .shadow(6.dp, RoundedCornerShape(22.dp),
        ambientColor = Color(0x14000000), spotColor = Color(0x14000000))
    .clip(RoundedCornerShape(22.dp))
    .background(Tinta.tarjeta)
    .border(0.6.dp, Color(0x0F000000), RoundedCornerShape(22.dp))
    .padding(16.dp)

/**
 * Heading used above BarraCP and SemanasCP; the 2.dp start padding shifts it slightly in from the
 * column edge.
 */
@Composable
private fun TituloCP(texto: String) {
    Text(
        text = texto,
        modifier = Modifier.padding(start = 2.dp),
        color = Tinta.negro,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold
    )
}

// MARK: - Tarjeta de hoy

@Composable
private fun TarjetaHoyCP(d: JsonObject) {
    // Unlike the other sections, this card has no tap handling at all; it only displays values
    // from the payload.
    Column(
        modifier = Modifier.tarjetaCP(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the value column take whatever width is left after the divider and
            // the objective column, which keeps at least 96.dp.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(d.s("rotulo") ?: "", color = Tinta.grisTexto, fontSize = 15.sp)
                Row(verticalAlignment = Alignment.Bottom) {
                    // A missing "valor" shows a dash. A single line with ellipsis keeps the 40sp
                    // number from wrapping under the unit.
                    Text(
                        d.s("valor") ?: "—",
                        color = Tinta.negro,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The leading space and 5.dp bottom padding seat the 24sp unit against the
                    // foot of the 40sp value in this bottom-aligned row.
                    d.s("unidad")?.let {
                        Text(" $it", modifier = Modifier.padding(bottom = 5.dp),
                            color = Tinta.negro, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // The divider and objective column appear only when "objetivo" exists; an
            // "objetivoRotulo" without "objetivo" shows nothing.
            d.s("objetivo")?.let { obj ->
                Box(Modifier.width(1.dp).height(44.dp)
                    .background(Color(0x1A000000)))
                Column(
                    modifier = Modifier.padding(start = 14.dp).widthIn(min = 96.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(d.s("objetivoRotulo") ?: "", color = Tinta.grisTexto, fontSize = 15.sp)
                    Text(obj, color = Tinta.negro, fontSize = 22.sp,
                        fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
        // The value is clamped to 0..1 before sizing the fill. For example, 0.25 fills a quarter
        // of the track, 1.3 fills it fully and -0.2 becomes 0.
        d.d("progreso")?.let { p ->
            val frac = p.toFloat().coerceIn(0f, 1f)
            Box(
                modifier = Modifier.fillMaxWidth().height(10.dp).clip(CircleShape)
                    .background(Color(0x12000000)),
                contentAlignment = Alignment.TopStart
            ) {
                // At a fraction of 0 no fill box is added, so only the grey track shows.
                if (frac > 0f) {
                    Box(modifier = Modifier.fillMaxWidth(frac).height(10.dp)
                        .clip(CircleShape).background(degradadoCP))
                }
            }
        }
        val falta = d.s("falta")
        // An empty chip counts as absent, but "falta" does not get that check: an empty "falta"
        // with no chip still produces an empty row.
        val chip = d.s("chip")?.takeIf { it.isNotEmpty() }
        if (falta != null || chip != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text the spare width, so the chip stays at the right edge
                // even when "falta" is missing and an empty string is drawn.
                Text(falta ?: "", modifier = Modifier.weight(1f), color = Tinta.grisTexto, fontSize = 15.sp)
                chip?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(start = 8.dp).clip(CircleShape)
                            .background(Tinta.turquesaClaro.copy(alpha = 0.16f))
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = Color(0xFF04413E),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2
                    )
                }
            }
        }
    }
}

// MARK: - Medir cintura

@Composable
private fun MedirCP(d: JsonObject, abrir: (String) -> Unit) {
    Column(modifier = Modifier.tarjetaCP(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(d.s("texto") ?: "", color = Tinta.negro, fontSize = 15.sp)
        // The whole icon-plus-label row is the tap target. Without "ruta" it still shows a ripple
        // but calls nothing.
        Row(
            modifier = Modifier.clip(RoundedCornerShape(10.dp))
                .clickable { d.s("ruta")?.let(abrir) }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Straighten, contentDescription = null, modifier = Modifier.size(18.dp), tint = Tinta.turquesa)
            Text(
                d.s("boton") ?: "",
                modifier = Modifier.padding(start = 6.dp),
                color = Tinta.turquesa,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

// MARK: - Tarjeta de sesión

private fun iconoSesionCP(tipo: String?): ImageVector = when (tipo) {
    "intervalos" -> Icons.Filled.LocalFireDepartment
    "fin" -> Icons.Filled.EmojiEvents
    "paseo" -> Icons.AutoMirrored.Filled.DirectionsWalk
    else -> Icons.Filled.Eco
}

@Composable
private fun SesionCP(d: JsonObject, abrir: (String) -> Unit, lanzar: (JsonObject) -> Unit) {
    // Remembered without a key, so the open state stays when the session payload changes but the
    // card keeps its place in the composition.
    var expandida by remember { mutableStateOf(false) }
    // An empty "info" counts as absent. The row then cannot be clicked and shows no info/arrow
    // icon, so it can never expand.
    val info = d.s("info")?.takeIf { it.isNotEmpty() }
    Column(
        modifier = Modifier.tarjetaCP().animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(d.s("rotulo") ?: "", color = Tinta.negro, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Row(
            modifier = Modifier.clip(RoundedCornerShape(12.dp))
                .clickable(enabled = info != null) { expandida = !expandida },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(14.dp))
                    .background(Tinta.turquesaClaro.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center
            ) {
                // "tipo" picks the icon; any value other than "intervalos", "fin" or "paseo", or
                // none, falls back to the Eco icon.
                Icon(iconoSesionCP(d.s("tipo")), contentDescription = null, modifier = Modifier.size(24.dp), tint = Tinta.turquesa)
            }
            // Padding is applied before width, giving a 1.dp line with 12.dp of space on each side
            // between the icon tile and the text.
            Box(Modifier.padding(horizontal = 12.dp).width(1.dp).height(34.dp).background(Color(0x1A000000)))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(d.s("nombre") ?: "", color = Tinta.negro, fontSize = 19.sp,
                    fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 2)
                d.s("detalle")?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = Tinta.grisTexto, fontSize = 14.sp)
                }
            }
            if (info != null) {
                // Shows Info while collapsed and an up arrow while expanded, hinting what the next
                // tap will do.
                Icon(
                    if (expandida) Icons.Filled.KeyboardArrowUp else Icons.Outlined.Info,
                    contentDescription = null, modifier = Modifier.size(20.dp), tint = Tinta.gris
                )
            }
        }
        if (expandida && info != null) {
            Text(info, color = Tinta.grisTexto, fontSize = 14.sp)
        }
        d.s("aviso")?.takeIf { it.isNotEmpty() }?.let { aviso ->
            Text(
                text = aviso,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Tinta.turquesaClaro.copy(alpha = 0.12f)).padding(10.dp),
                color = Color(0xFF04413E),
                fontSize = 14.sp
            )
        }
        // On tap, if "accion" exists lanzar gets it, and the non-null Unit result stops the elvis,
        // so abrir is not called. Only when "accion" is missing is "ruta" sent to abrir. With
        // neither, the button does nothing.
        d.o("boton")?.let { b ->
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp)
                    .shadow(6.dp, RoundedCornerShape(18.dp),
                        spotColor = Tinta.turquesa.copy(alpha = 0.4f))
                    .clip(RoundedCornerShape(18.dp)).background(degradadoCP)
                    .clickable { b.o("accion")?.let(lanzar) ?: (b.s("ruta")?.let(abrir)) }
                    .padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon depends on the outer card's "tipo", not the button object: "fin" gets a
                // replay icon and every other type gets play.
                Icon(
                    if (d.s("tipo") == "fin") Icons.Filled.Replay else Icons.Filled.PlayArrow,
                    contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White
                )
                Text(
                    b.s("texto") ?: "",
                    modifier = Modifier.padding(start = 8.dp),
                    color = Color.White,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        d.s("semana")?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = Tinta.grisTexto, fontSize = 13.sp)
        }
    }
}

// MARK: - Selector de nivel / días por semana

@Composable
private fun BarraCP(d: JsonObject, abrir: (String) -> Unit, lanzar: (JsonObject) -> Unit) {
    // A missing "barra" or "opciones" gives an empty list, so only the heading and note show.
    val opciones = d.o("barra")?.objs("opciones") ?: emptyList()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TituloCP(d.s("rotulo") ?: "")
        val textos = opciones.map { it.s("texto") ?: "" }
        // If several options are marked active, the first one wins; if none are, -1 is passed on
        // unchanged.
        val activa = opciones.indexOfFirst { it.b("activa") }
        // The callback index indexes opciones directly, which works because textos was mapped from
        // the same list in the same order.
        BarraSeleccion(textos, activa) { i ->
            val o = opciones[i]
            // The same precedence as the session button: action first, route only as a fallback.
            o.o("accion")?.let(lanzar) ?: o.s("ruta")?.let(abrir)
        }
        d.s("nota")?.takeIf { it.isNotEmpty() }?.let {
            Text(it, modifier = Modifier.padding(start = 4.dp), color = Tinta.grisTexto, fontSize = 13.sp)
        }
    }
}

// MARK: - Semanas del plan (desplegables)

private fun colorSesionCP(c: String?): Color = when (c) {
    "azul" -> Color(0xFF0A84FF)
    "naranja" -> Color(0xFFFF9500)
    "rojo" -> Color(0xFFFF3B30)
    else -> Tinta.turquesaClaro
}

@Composable
private fun SemanasCP(d: JsonObject) {
    val cx = LocalContext.current
    // en only picks the English or Spanish text for the in-progress badge below.
    val en = Idioma.en(cx)
    val lista = d.o("lista")?.objs("semanas") ?: emptyList()
    // The first week with "abierta" set starts open. Because one name is stored, at most one
    // distinct name is open at a time, and tapping another week closes the current one.
    var seleccionada by remember { mutableStateOf(lista.firstOrNull { it.b("abierta") }?.s("n")) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TituloCP(d.s("rotulo") ?: "")
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                .background(Tinta.tarjeta)
                .border(0.6.dp, Color(0x14000000), RoundedCornerShape(18.dp))
                .animateContentSize(),
            verticalArrangement = Arrangement.Top
        ) {
            lista.forEachIndexed { i, s ->
                if (i > 0) {
                    // Dividers go between rows only; the first row gets none.
                    HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp),
                        color = Color(0x14000000))
                }
                val nombre = s.s("n")
                // The null check matters for weeks without "n". Without it, when nothing is
                // selected, every unnamed week would count as open. With it, an unnamed week can
                // never open, because tapping it just sets the selection back to null. Two weeks
                // sharing the same "n" open and close together.
                val expandida = seleccionada != null && seleccionada == nombre
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { seleccionada = if (expandida) null else nombre }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(s.s("titulo") ?: "", color = Tinta.negro, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    s.s("insignia")?.takeIf { it.isNotEmpty() }?.let { InsigniaCP(it) }
                    // "hecha" shows a check icon and "curso" a localized badge; any other state
                    // adds nothing.
                    when (s.s("estado")) {
                        "hecha" -> Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(16.dp), tint = Tinta.bien)
                        "curso" -> InsigniaCP(if (en) "In progress" else "En curso")
                    }
                    Spacer(Modifier.weight(1f))
                    // The one-line summary appears only in the collapsed header; the expanded list
                    // replaces it.
                    if (!expandida) {
                        s.s("resumen")?.let {
                            Text(it, color = Tinta.grisTexto, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                    }
                    Icon(
                        if (expandida) Icons.Filled.KeyboardArrowUp else Icons.Filled.ChevronRight,
                        contentDescription = null, modifier = Modifier.size(20.dp), tint = Tinta.gris
                    )
                }
                if (expandida) {
                    Column(
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        for (sesion in s.objs("sesiones")) {
                            SesionSemanaCP(sesion)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun InsigniaCP(texto: String) {
    Text(
        text = texto,
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .background(Tinta.turquesaClaro.copy(alpha = 0.16f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Tinta.turquesa,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}

@Composable
private fun SesionSemanaCP(d: JsonObject) {
    // Each session row has its own remembered flag, separate from which week is selected, so
    // several sessions inside an open week can be expanded at once.
    var expandida by remember { mutableStateOf(false) }
    // "color" tints both the 0.13-alpha row background and the status dot; values outside
    // azul/naranja/rojo fall back to the light turquoise.
    val color = colorSesionCP(d.s("color"))
    val detalle = d.s("detalle")?.takeIf { it.isNotEmpty() }
    // The background is set before clickable, so the ripple draws over the tint. Taps work only
    // when a non-empty "detalle" exists.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.13f))
            .clickable(enabled = detalle != null) { expandida = !expandida }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A finished session shows a check icon in place of the colored dot.
            if (d.b("hecha")) {
                Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = Tinta.bien)
            } else {
                Box(modifier = Modifier.size(11.dp).clip(CircleShape).background(color))
            }
            Text(
                text = d.s("nombre") ?: "",
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                color = Tinta.negro,
                fontSize = 16.sp
            )
            Text(d.s("valor") ?: "", color = Tinta.negro, fontSize = 16.sp)
        }
        if (expandida && detalle != null) {
            // 23.dp equals the 11.dp dot plus the name's 12.dp start padding, so the detail lines
            // up with the name in rows that show the dot. Beside the 18.dp check icon the name
            // starts at 30.dp, so the detail sits slightly to its left.
            Text(
                detalle,
                modifier = Modifier.padding(start = 23.dp, top = 4.dp),
                color = Tinta.grisTexto,
                fontSize = 13.sp
            )
        }
    }
}

// MARK: - Enlace a documento

@Composable
private fun EnlaceCP(texto: String, alPulsar: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().cristal(RoundedCornerShape(20.dp)).clickable(onClick = alPulsar)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.Description, contentDescription = null, modifier = Modifier.size(22.dp), tint = Tinta.turquesa)
        // weight(1f) pushes the chevron to the far edge whatever the label length.
        Text(
            text = texto,
            modifier = Modifier.weight(1f).padding(start = 14.dp),
            color = Tinta.negro,
            fontSize = 16.sp
        )
        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = Tinta.gris)
    }
}
