/*
 * Renders the footer cards of the Salud pages from one JSON object, picking a layout by the page
 * key. SaludTarjetasPie dispatches on that key, and most branches wrap their content in
 * CajaLimpia, which adds a title row with a chevron and makes the whole card call the route
 * callback. Lists of entries are laid out two per row by LineaNoche, LineaSalud or DatoNoche, and
 * an odd last entry is padded with a Spacer. Tone strings become colours through colorTonoSalud.
 * Coloured-ball emoji inside names are drawn as dots by Punto and then stripped from the label by
 * sinBola.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/// Los pies de las tarjetas de Salud, según la página:
///   · analiticas — cifras por colores + avisos.
///   · longevidad — un titular con su tono por cada dato.
///   · sueno — el detalle de hoy y tu noche: un total con tono y filas de etapas.
///   · actividad — el ejercicio de hoy.
///   · corazon — las líneas del pie + la presión como línea propia.
/// Cada pie abre su ruta con `abrir`.

/** Las tarjetas de pie de cada página de Salud. */
@Composable
fun SaludTarjetasPie(pagina: String, d: JsonObject, abrir: (String) -> Unit) {
    // The when has no else branch, so any page key not listed here renders nothing at all.
    when (pagina) {
        "analiticas" -> {
            // Misma CajaLimpia que Longevidad: cifras por colores.
            CajaLimpia(trS("Analíticas"), { abrir("/salud/analiticas") }) {
                // The card is shown even when the analiticas object is missing; in that case it
                // holds an invitation text instead of the figures.
                val a = o(d, "analiticas")
                if (a != null) {
                    val texto = s(a, "texto") ?: ""
                    Text(texto, color = TonoSalud.gris, fontSize = 15.sp)
                    Row(verticalAlignment = Alignment.Top) {
                        // Each count is read as a double that defaults to 0 when missing, then
                        // truncated by toInt, so 3.7 shows as "3". All three Cifra cells have
                        // weight 1f and split the row into equal thirds.
                        Cifra(
                            (d(a, "optimos") ?: 0.0).toInt().toString(),
                            trS("en su objetivo"),
                            Color(0xFF058C59),
                            Modifier.weight(1f)
                        )
                        Cifra(
                            (d(a, "mejorables") ?: 0.0).toInt().toString(),
                            trS("mejorables"),
                            Color(0xFFBF730D),
                            Modifier.weight(1f)
                        )
                        Cifra(
                            (d(a, "fuera") ?: 0.0).toInt().toString(),
                            trS("fuera de rango"),
                            Color(0xFFCC2626),
                            Modifier.weight(1f)
                        )
                    }
                    // The warnings line is added only when avisos exists; otherwise the card ends
                    // at the row of figures.
                    val avisos = s(a, "avisos")
                    if (avisos != null) {
                        Text(avisos, color = Color(0xFF666666), fontSize = 12.sp)
                    }
                } else {
                    Text(
                        trS("Sube el PDF de tu laboratorio y aquí verás cada parámetro, si está en su objetivo y cómo evoluciona."),
                        color = TonoSalud.gris, fontSize = 15.sp
                    )
                }
            }
        }

        "longevidad" -> CajaLimpia(trS("Longevidad"), { abrir("/salud/longevidad") }) {
            // Each entry in the longevidad list gets one equal-weight column, and nothing wraps.
            // Four entries therefore share one row at a quarter width each, which is why titular
            // is capped to one line with an ellipsis. An empty list leaves only the card title.
            Row(verticalAlignment = Alignment.Top) {
                objs(d, "longevidad").forEach { g ->
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        Text(
                            s(g, "titular") ?: "", color = colorTonoSalud(s(g, "tono")),
                            fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        Text(s(g, "titulo") ?: "", color = TonoSalud.gris, fontSize = 11.sp)
                    }
                }
            }
        }

        "sueno" -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // 1) El detalle de hoy, si trae datos
            val suenoHoy = o(d, "suenoHoy")
            // The detail card needs both the suenoHoy object and a non-empty datos list, so an
            // empty list hides the card instead of showing an empty grid.
            if (suenoHoy != null && objs(suenoHoy, "datos").isNotEmpty()) {
                CajaLimpia(trS("Sueño · detalle"), { abrir("/salud/recuperacion") }) {
                    SuenoHoyContenido(suenoHoy)
                }
            }
            // 2) Tu noche: total y etapas
            val noche = o(d, "sueno")
            // The night card depends on total. Without it the whole card is skipped, even when
            // lineas and texto are present.
            val total = noche?.let { s(it, "total") }
            if (noche != null && total != null) {
                CajaLimpia(trS("Tu noche"), { abrir("/salud/recuperacion") }) {
                    val lineas = objs(noche, "lineas")
                    // The first line whose name starts with duración or duration supplies only the
                    // dot colour beside the total; its own value is not shown anywhere.
                    val duracion = lineas.firstOrNull { esDuracion(s(it, "nombre")) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The Spacer is added only when a duration line exists, and Punto draws
                        // nothing if that line's name carries no ball emoji.
                        duracion?.let { Punto(s(it, "nombre")); Spacer(Modifier.size(6.dp)) }
                        Text(
                            "$total · ${s(noche, "texto") ?: ""}",
                            color = colorTonoSalud(s(noche, "tono")),
                            fontSize = 15.sp
                        )
                    }
                    // Duration lines are removed from the stage grid so they do not appear twice.
                    // With five stages the rows are (0,1), (2,3) and (4 plus a Spacer).
                    val etapas = lineas.filterNot { esDuracion(s(it, "nombre")) }
                    Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        // Stepping by 2 pairs the entries, and the Spacer keeps a lone last stage
                        // at half width instead of spanning the full row.
                        for (i in etapas.indices step 2) {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                                LineaNoche(etapas[i], Modifier.weight(1f))
                                if (i + 1 < etapas.size) LineaNoche(etapas[i + 1], Modifier.weight(1f))
                                else Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }

        "actividad" -> {
            // El bloque de ejercicio de hoy
            val ejercicio = o(d, "ejercicioHoy")
            // When ejercicioHoy is missing, no activity card is drawn at all. A missing cifras
            // object is still passed on as null, and SaludActividadCifras then shows dashes.
            if (ejercicio != null) {
                SaludActividadCifras(
                    o(ejercicio, "cifras"), s(ejercicio, "actualizado") ?: "",
                    trS("Ejercicio de hoy")
                ) { abrir("/salud/actividad") }
            }
        }

        "corazon" -> CajaLimpia(trS("Corazón"), { abrir("/salud/corazon") }) {
            val corazon = o(d, "corazon")
            // The presion object is appended after the lines so it joins the same two-column grid.
            // For example, 3 lines plus presion make 4 entries and two full rows; without presion
            // the second row holds one line and a Spacer.
            val lineas = (corazon?.let { objs(it, "lineas") } ?: emptyList()) +
                listOfNotNull(corazon?.let { o(it, "presion") })
            for (i in lineas.indices step 2) {
                Row(verticalAlignment = Alignment.Top) {
                    LineaSalud(lineas[i], Modifier.weight(1f))
                    if (i + 1 < lineas.size) LineaSalud(lineas[i + 1], Modifier.weight(1f))
                    else Spacer(Modifier.weight(1f))
                }
            }
            // The pressure note goes under the grid. If the corazon object is missing, the card
            // shows only its title.
            corazon?.let { s(it, "presionTexto") }?.let {
                Text(it, color = Color(0xFFA6A6A6), fontSize = 12.sp)
            }
        }
    }
}

// Contenedor de los pies de tarjeta: título + chevron y el contenido.
@Composable
private fun CajaLimpia(titulo: String, onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    SaludTarjetaLimpia(spacing = 10.dp, onClick = onClick) {
        // Título compacto + chevron
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the title take the free width, which pushes the chevron to the right
            // edge.
            Text(
                titulo, color = TonoSalud.tinta, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            Icon(
                Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = Color(0xFFB3B3B3)
            )
        }
        // The content is placed inside the same SaludTarjetaLimpia as the title, so a tap anywhere
        // on the card calls onClick.
        content()
    }

// Las líneas de duración no van en la parrilla de etapas.
private fun esDuracion(n: String?): Boolean =
    n != null && (n.startsWith("duración") || n.startsWith("duration"))

// Color de un tono: bien, aviso o mal; gris si no.
fun colorTonoSalud(tono: String?): Color = when (tono) {
    "aviso" -> Color(0xFFBF730D)
    "bien" -> Color(0xFF058C59)
    "mal" -> Color(0xFFCC2626)
    else -> TonoSalud.gris
}

// Punto de color según la bola que trae el nombre de la línea.
@Composable
private fun Punto(nombre: String?) {
    // The balls are checked in order and the first match wins, so a name holding both green and
    // red gets the green dot.
    val color = when {
        nombre?.contains("🟢") == true -> Color(0xFF33B359)
        nombre?.contains("🟡") == true -> Color(0xFFFFB300)
        nombre?.contains("🔴") == true -> Color(0xFFF24040)
        nombre?.contains("⚫") == true -> Color(0xFFB3B3B3)
        else -> null
    }
    // A null name, or one with no known ball, produces no dot and takes no space.
    if (color != null) Box(Modifier.size(8.dp).background(color, CircleShape))
}

/**
 * Removes every occurrence of the four balls, then trims the whitespace left at the ends, so the
 * label reads without its emoji.
 */
private fun sinBola(nombre: String) = nombre
    .replace("🟢", "").replace("🟡", "").replace("🔴", "").replace("⚫", "").trim()

// Una etapa en dos líneas: el valor y debajo punto + nombre
@Composable
private fun LineaNoche(d: JsonObject, modifier: Modifier) = Column(
    modifier, verticalArrangement = Arrangement.spacedBy(2.dp)
) {
    // The value is shown large and bold. The unit is appended after a space only when present, and
    // the whole text is kept to a single line.
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold)) {
                append(s(d, "valor") ?: "")
            }
            s(d, "unidad")?.let {
                withStyle(SpanStyle(color = TonoSalud.gris, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)) {
                    append(" $it")
                }
            }
        }, maxLines = 1
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Punto and sinBola read the same nombre: the ball becomes a coloured dot and the text is
        // shown without it.
        Punto(s(d, "nombre")); Spacer(Modifier.size(6.dp))
        Text(
            sinBola(s(d, "nombre") ?: ""), color = TonoSalud.gris, fontSize = 15.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

// Valor + unidad + nombre en una línea y debajo el texto con su tono; "grande" agranda el valor.
@Composable
private fun LineaSalud(d: JsonObject, modifier: Modifier) = Column(modifier, verticalArrangement = Arrangement.Top) {
    Text(
        buildAnnotatedString {
            // The grande flag switches the value between 24 and 15 sp. The unit and name that
            // follow keep their own sizes.
            withStyle(SpanStyle(fontSize = if (b(d, "grande")) 24.sp else 15.sp, fontWeight = FontWeight.SemiBold)) {
                append(s(d, "valor") ?: "")
            }
            s(d, "unidad")?.let {
                withStyle(SpanStyle(color = Color(0xFF999999), fontSize = 12.sp)) { append(" $it") }
            }
            // An empty name is skipped, which avoids a trailing space after the value or unit.
            s(d, "nombre")?.takeIf { it.isNotEmpty() }?.let {
                withStyle(SpanStyle(color = TonoSalud.gris, fontSize = 15.sp)) { append(" $it") }
            }
        }
    )
    // The text is coloured by tono, and an unknown or missing tono falls back to grey through
    // colorTonoSalud.
    s(d, "texto")?.takeIf { it.isNotEmpty() }?.let {
        Text(it, color = colorTonoSalud(s(d, "tono")), fontSize = 12.sp)
    }
}

// Una cifra con color y etiqueta debajo.
@Composable
private fun Cifra(cifra: String, etiqueta: String, color: Color, modifier: Modifier) =
    Column(modifier, verticalArrangement = Arrangement.Top) {
        // The figure takes the colour chosen by the caller, while the label is always grey.
        Text(cifra, color = color, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text(etiqueta, color = TonoSalud.gris, fontSize = 11.sp)
    }

// =====================================================================
//  El detalle de sueño de hoy — parrilla 2 columnas + resumen
// =====================================================================

@Composable
private fun SuenoHoyContenido(d: JsonObject) {
    // The language is read once here and passed to every DatoNoche, where cifraSalud uses it for
    // number formatting.
    val ingles = Idioma.en(LocalContext.current)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val datos = objs(d, "datos")
        // Uses the same pairing as the stages: an odd last dato shares its row with a half-width
        // Spacer.
        for (i in datos.indices step 2) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                DatoNoche(datos[i], ingles, Modifier.weight(1f))
                if (i + 1 < datos.size) DatoNoche(datos[i + 1], ingles, Modifier.weight(1f))
                else Spacer(Modifier.weight(1f))
            }
        }
        o(d, "resumen")?.let { r ->
            val icono = s(r, "icono")
            // Only green and yellow icons have their own tint; any other icon, including a missing
            // one, gets the fallback background.
            val bg = when (icono) {
                "🟢" -> Color(0xFFEDFCF5)
                "🟡" -> Color(0xFFFFFAE6)
                else -> Color(0xFFFFF5EB)
            }
            // When icono is missing, the text still begins with the separating space.
            Text(
                "${icono ?: ""} ${s(r, "texto") ?: ""}",
                Modifier.fillMaxWidth()
                    .background(bg, RoundedCornerShape(10.dp))
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                color = Color(0xFF4D4D4D), fontSize = 11.sp
            )
        }
    }
}

// Un dato: cifra + nombre + semáforo, y la nota debajo
@Composable
private fun DatoNoche(d: JsonObject, ingles: Boolean, modifier: Modifier) {
    val texto = s(d, "texto") ?: ""
    val valor = d(d, "valor") ?: 0.0
    // For sleep, the value is taken as minutes and truncated to an integer first, so 452.8 gives
    // 452/60 = 7 and 452%60 = 32, shown as "7 h 32 min". Values whose texto starts with rpm or
    // brpm get one decimal; all others get none.
    val shown = when {
        texto == "sueño" || texto == "sleep" -> "${valor.toInt() / 60} h ${valor.toInt() % 60} min"
        texto.startsWith("rpm") || texto.startsWith("brpm") -> cifraSalud(valor, ingles, 1)
        else -> cifraSalud(valor, ingles, 0)
    }
    Column(modifier, verticalArrangement = Arrangement.Top) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(shown, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(texto, color = TonoSalud.gris, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The semaforo string is shown as-is after the name, in a smaller font.
            s(d, "semaforo")?.let { Text(it, fontSize = 11.sp) }
        }
        // The note line appears under the row only when nota exists.
        s(d, "nota")?.let {
            Text(it, color = TonoSalud.gris, fontSize = 11.sp)
        }
    }
}

// =====================================================================
//  El bloque de actividad de hoy
// =====================================================================

@Composable
fun SaludActividadCifras(cifras: JsonObject?, actualizado: String, titulo: String?, abrir: () -> Unit) =
    SaludTarjetaHoy(titulo, abrir) {
        // IntrinsicSize.Min sizes the row's height from the minimum intrinsic heights of its three
        // cells.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top
        ) {
            // A missing cifras object and a missing key both show an em dash. Values are already
            // formatted strings and are displayed unchanged.
            CajaCifra("figure.walk", cifras?.let { s(it, "pasos") } ?: "—", trS("pasos"), Color(0xFF17C3B0), Modifier.weight(1f))
            CajaCifra("figure.stairs", cifras?.let { s(it, "pisos") } ?: "—", trS("pisos"), Color(0xFF5CA8F0), Modifier.weight(1f))
            CajaCifra("figure.run", cifras?.let { s(it, "ejercicio") } ?: "—", trS("ejercicio"), Color(0xFFF28C40), Modifier.weight(1f))
        }
        // The update line is omitted for an empty string, which is what SaludTarjetasPie passes
        // when actualizado is absent.
        if (actualizado.isNotEmpty()) Text(actualizado, color = Color(0xFFA6A6A6), fontSize = 11.sp)
    }

// Celda: cápsula gris con su mini-icono, el valor y la etiqueta.
@Composable
private fun CajaCifra(icono: String, valor: String, etiqueta: String, color: Color, modifier: Modifier) =
    Column(
        modifier.background(Color(0xFFF9F9F9), RoundedCornerShape(16.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The icon is drawn in full colour on a square of the same colour at 14% alpha. The icon
        // name string is resolved by iconoSalud.
        Box(Modifier.size(28.dp).background(color.copy(alpha = 0.14f), RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
            Icon(iconoSalud(icono), null, Modifier.size(15.dp), tint = color)
        }
        // Slightly negative letter spacing and a one-line ellipsis keep long values from widening
        // or heightening the cell.
        Text(
            valor, fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.4).sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // The label uses the gris2 shade rather than the gris used for labels elsewhere in this
        // file.
        Text(etiqueta, color = TonoSalud.gris2, fontSize = 11.sp)
    }
