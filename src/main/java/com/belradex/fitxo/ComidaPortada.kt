/*
 * Builds the Compose food home screen from JsonObject data: a day switcher, the daily kcal and
 * nutrient summary, a macro donut, expandable meal cards with nested option menus, and the
 * supplements lists. PortadaComida is the entry point. It passes data down and gets intents back
 * either as route strings for nav.abrir or as maps with an "accion" key for its accion callback.
 * Maps carrying a String "__abrir" are rerouted to navigation. Editar on a food row stores that
 * row in PortadaComida's cambiarGr state, which opens the CambiarGramos sheet and, on save, emits
 * a "gramos" action.
 */
package com.belradex.fitxo

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Secondary tint for muted labels, chevrons and icons across these composables, and the fallback
 * of colorTono.
 */
private val SEC = Color(0xFF8A8A8E)

// Selector de vista con efecto cristal (Comida / Suplementos)

@Composable
fun VistaCristalComida(vista: String, modifier: Modifier = Modifier, elegir: (String) -> Unit) {
    val context: Context = LocalContext.current

    // Each pair holds the key passed to elegir and the label shown; a tab counts as selected only
    // when vista equals its key exactly.
    val tabs = listOf("comida" to "Comida", "suplementos" to "Suplementos")
    Row(
        modifier = modifier.height(47.dp).cristal().padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        tabs.forEach { (key, label) ->
            val selected = vista == key
            // Both tabs take equal weight. The selected one gets the translucent ComidaTinta.claro
            // fill and a white outline. Tapping calls elegir with the tab's key even when that tab
            // is already selected.
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight()
                    .clip(RoundedCornerShape(50))
                    .then(if (selected) Modifier.background(ComidaTinta.claro.copy(alpha = 0.28f)).border(0.8.dp, Color.White.copy(alpha = 0.8f), RoundedCornerShape(50)) else Modifier)
                    .clickable { elegir(key) }.padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center
            ) {

                Text(tx(label), color = Tinta.negro, fontSize = 16.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
fun DiaCompactoComida(d: JsonObject, ir: (Int) -> Unit, aHoy: () -> Unit) {
    val ctx = LocalContext.current
    // esHoy disables the jump-to-today tap and darkens the title; puedeAvanzar gates the forward
    // arrow.
    val esHoy = b(d, "esHoy")
    val puedeAvanzar = b(d, "puedeAvanzar")
    Row(
        modifier = Modifier.height(47.dp).cristal().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back arrow has no enabled flag, so it always responds and calls ir(-1); the forward
        // arrow mirrors it with ir(1).
        Box(Modifier.width(30.dp).fillMaxHeight().clickable { ir(-1) }, contentAlignment = Alignment.Center) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = tx(ctx, "Día anterior"),
                tint = SEC,
            )
        }
        // The title tap is enabled only away from today and then calls aHoy. Today's title uses
        // Tinta.negro and other days use ComidaTinta.medio.
        Text(
            diaCortoComida(ctx, d),
            color = if (esHoy) Tinta.negro else ComidaTinta.medio,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier.clickable(enabled = !esHoy) { aHoy() }.padding(horizontal = 2.dp),
        )
        // When puedeAvanzar is false the click is disabled and the icon drops to 30 % alpha, but
        // the 30 dp slot stays, so the row width does not change.
        Box(Modifier.width(30.dp).fillMaxHeight().clickable(enabled = puedeAvanzar) { ir(1) }, contentAlignment = Alignment.Center) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = tx(ctx, "Día siguiente"),
                tint = SEC.copy(alpha = if (puedeAvanzar) 1f else 0.3f),
            )
        }
    }
}

// Today and yesterday keep their title; other days show a short localized date.
fun diaCortoComida(c: Context, d: JsonObject): String {
    // A missing "titulo" becomes an empty string, which is also the result whenever the date
    // cannot be used.
    val titulo = s(d, "titulo").orEmpty()
    // Both the literal "Ayer" and its translated form are compared, so the yesterday label is kept
    // whether titulo arrives translated or not.
    if (b(d, "esHoy") || titulo == "Ayer" || titulo == tx(c, "Ayer")) {
        return titulo
    }
    val f = s(d, "fecha") ?: return titulo
    // "EEE d MMM" yields a weekday abbreviation, the day of the month and a month abbreviation, in
    // English or Spanish according to Idioma.en. Every dot in the result is removed. An
    // unparseable "fecha" falls back to titulo.
    return runCatching { LocalDate.parse(f) }.getOrNull()
        ?.format(DateTimeFormatter.ofPattern("EEE d MMM", if (Idioma.en(c)) Locale.ENGLISH else Locale("es", "ES")))
        ?.replace(".", "")
        ?: titulo
}

@Composable
fun PortadaComida(d: JsonObject, nav: Navegador, accion: (Map<String, Any?>) -> Unit) {
    val context = LocalContext.current
    // fecha defaults to an empty string and is reused by the add buttons, every meal card and the
    // weekly menu link.
    val fecha = d.s("fecha") ?: ""
    // Holds the food row picked for a gram change. A non-null value shows CambiarGramos, and both
    // dismiss and save set it back to null.
    var cambiarGr by remember { mutableStateOf<JsonObject?>(null) }

    // Sections are composed in a fixed order: summary, the macro donut (only when "macros"
    // exists), the add buttons, the meals, the nutrition card and the weekly menu link.
    ResumenDelDia(d) { nav.abrir("/progreso/nutricion") }
    d.o("macros")?.let {
        // Ancho completo, con el donut de macros dentro.
        Box(Modifier.fillMaxWidth().tarjetaComida().padding(16.dp), contentAlignment = Alignment.TopStart) { MacrosDonut(it) }
    }
    BotonesComida(fecha, nav.abrir)

    // The empty message only changes its wording with esHoy; an empty list builds no meal card.
    val comidas = d.objs("comidas")
    if (comidas.isEmpty()) Text(
        tx(context, if (d.b("esHoy")) "Nada registrado hoy todavía." else "Nada registrado este día todavía."),
        color = SEC,
        fontSize = 16.sp,
        modifier = Modifier.padding(horizontal = 2.dp).padding(top = 2.dp),
    )
    // Each card gets every slot and recipe, the shared date and two callbacks. Maps with a String
    // "__abrir" go to nav.abrir instead of accion, so a row menu can open a screen through the
    // same write channel. For example, Crear receta for foodId "a b" at 150 g sends
    // "/comida/recetas/nueva?food=a+b&g=150".
    for (c in comidas) UnaComida(
        c, d.objs("tramos"), d.objs("recetas"), fecha, nav.abrir,
        { a -> if (a["__abrir"] is String) nav.abrir(a["__abrir"] as String) else accion(a) },
        { cambiarGr = it },
    )

    // Tarjeta de alimentación → progreso de nutrición.
    val titulo = d.o("consejo")?.s("titulo") ?: tx(context, "Alimentación")
    // The title comes from the "consejo" object when present and otherwise from the translated
    // "Alimentación"; either way the card opens the nutrition progress route.
    TarjetaAlimentacion(titulo) { nav.abrir("/progreso/nutricion") }

    // Menú semanal → su pantalla.
    Row(
        Modifier.fillMaxWidth().tarjetaComida().clickable { nav.abrir("/comida/menu?lunes=$fecha") }.padding(horizontal = 18.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weekly menu route receives the day's fecha unchanged as its lunes parameter.
        Icon(Icons.Filled.CalendarMonth, null, modifier = Modifier.size(26.dp), tint = ComidaTinta.medio)
        Spacer(Modifier.width(14.dp))
        Text(tx(context, "Menú semanal"), modifier = Modifier.weight(1f), color = ComidaTinta.medio, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = SEC)
    }

    // Cambiar gramos de un elemento → acción "gramos".
    cambiarGr?.let { item ->
        CambiarGramos(
            item,
            { cambiarGr = null },
            { g ->
                cambiarGr = null
                // Clearing cambiarGr first removes the sheet. The emitted map pairs the row's "id"
                // with the whole-gram value that CambiarGramos returns.
                accion(mapOf("accion" to "gramos", "itemId" to item.s("id"), "gramos" to g))
            },
        )
    }
}

/**
 * "bien", "flojo" and "mal" each map to a fixed colour; any other value, null included, falls back
 * to SEC.
 */
private fun colorTono(t: String?): Color = when (t) {
    "bien" -> Color(0xFF058C59)
    "flojo" -> Color(0xFFBF730D)
    "mal" -> Color(0xFFCC2626)
    else -> SEC
}

// Daily summary card: kcal against the objective, plus an expandable macro/micro detail.
@Composable
fun ResumenDelDia(obj: JsonObject, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // Expansion of the vitamins and minerals section is remembered per card instance, so it starts
    // collapsed whenever the card enters composition.
    val exp = remember { mutableStateOf(false) }
    val micros = obj.objs("vitaminas")
    val mins = obj.objs("minerales")
    CajaComida(onClick = onClick) {
        // pendientes counts vitamin and mineral entries whose "estado" is deficit, exceso or
        // elevado. For example, two deficits plus one ok give 2. Missing kcal becomes 0 and a
        // missing tone becomes "neutro".
        resumenDelDiaContenido(
            obj.i("pctKcal"), obj, obj.i("kcal") ?: 0, obj.s("tonoKcal") ?: "neutro", ctx, obj.d("objKcal"), exp,
            (micros + mins).count { it.s("estado") in setOf("deficit", "exceso", "elevado") }, micros, mins,
        )
    }
}

// Content of the day summary card: the calorie header, the macro rows and the micronutrient section.
@Composable
private fun ColumnScope.resumenDelDiaContenido(
    percent: Int?,
    comida: JsonObject,
    total: Int,
    tono: String,
    context: Context,
    kcalObjetivo: Double?,
    expandido: MutableState<Boolean>,
    pendientes: Int,
    micros: List<JsonObject>,
    minerales: List<JsonObject>,
) {
    // Kcal grandes + estado
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The header shows the eaten total in large bold type, then " / " and the objective with "
        // kcal", or "— kcal" without an objective. toInt truncates the objective, so 1999.7 is
        // shown from 1999.
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(color = Tinta.negro, fontSize = 34.sp, fontWeight = FontWeight.Bold)) {
                    append(miles(total))
                }
                val objetivo = kcalObjetivo?.let { "${miles(it.toInt())} kcal" } ?: "— kcal"
                withStyle(SpanStyle(color = SEC, fontSize = 18.sp)) { append(" / $objetivo") }
            },
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // The badge appears only for a non-null percent and is capped at 999, so 1250 reads "999
        // %". It stays grey when nothing is eaten or the tone is "neutro"; otherwise it uses
        // colorTono over a faint tint of the same colour.
        percent?.let { p ->
            val neutral = total == 0 || tono == "neutro"
            Text(
                "${minOf(p, 999)} %",
                color = if (neutral) ComidaTinta.gris(0.35) else colorTono(tono),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (neutral) ComidaTinta.gris(0.92) else colorTono(tono).copy(alpha = 0.14f))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            )
        }
    }
    // This call keeps Semaforo's default "kcal" tone, so above 100 % the bar switches to the
    // two-stop over-limit gradient.
    Semaforo(percent, 11.dp)
    // The phrase is muted with SEC while total is 0 and otherwise coloured by the tone, matching
    // the badge.
    Text(s(comida, "fraseKcal") ?: "", color = if (total == 0) SEC else colorTono(tono), fontSize = 15.sp)

    // Proteína
    o(comida, "proteina")?.let { LineaBarra(tx(context, "Proteína"), it) }

    // Líquidos
    o(comida, "liquidos")?.let { LineaBarra(tx(context, "Líquidos"), it) }

    // Hidratos y grasa
    if (o(comida, "macros") == null) {
        // Carbohydrates and fat are shown as text only without a "macros" object; when that object
        // exists PortadaComida draws MacrosDonut, which shows them there.
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = SEC)) { append(tx(context, "Hidratos ")) }
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(s(comida, "hidratos") ?: "") }
                },
                modifier = Modifier.weight(1f),
                fontSize = 15.sp,
            )
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = SEC)) { append(tx(context, "Grasa ")) }
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(s(comida, "grasa") ?: "") }
                },
                fontSize = 15.sp,
            )
        }
        // The secondary line appears only when "secundarios" is present.
        s(comida, "secundarios")?.let { Text(it, color = SEC, fontSize = 12.sp) }
    }

    // "Vitaminas y minerales" — disclosure.
    Row(
        Modifier.fillMaxWidth().clickable { expandido.value = !expandido.value }.padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tx(context, "Vitaminas y minerales"), color = Tinta.negro, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The review note appears only for a positive count, with pendientes filling the %lld
        // placeholder through fmt.
        if (pendientes > 0) {
            Text(" ${fmt(tx(context, "· %lld por revisar"), pendientes)}", color = SEC, fontSize = 13.sp)
        }
        Spacer(Modifier.weight(1f))
        // The chevron rotates 180 degrees while the section is open.
        Icon(
            Icons.Filled.KeyboardArrowDown, null,
            modifier = Modifier.rotate(if (expandido.value) 180f else 0f),
            tint = SEC,
        )
    }
    if (expandido.value) {
        // Vitaminas y minerales en dos columnas.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Both columns take equal width; an empty list still shows its heading with no rows.
            Micros(tx(context, "Vitaminas"), micros, Modifier.weight(1f))
            Micros(tx(context, "Minerales"), minerales, Modifier.weight(1f))
        }
        // El enlace se pinta siempre, tenga o no datos.
        Text(
            tx(context, "Ver los 27 y el balance de la semana"),
            color = ComidaTinta.medio,
            fontSize = 11.sp,
            textDecoration = TextDecoration.Underline,
        )
    }
}

/** Barra con degradado segun el tono, rellena hasta el porcentaje dado. */
@Composable
private fun Semaforo(value: Int?, height: Dp, tone: String = "kcal") {
    val context = LocalContext.current
    // A null value is treated as 0, which draws only the track.
    val pct = value ?: 0
    val verde = "16a34a"
    val lima = "84cc16"
    val calmo = "38BDF8"
    val ambar = "f59e0b"
    val rojo = "ef4444"
    val aguaClara = "A5E3F5"
    val aguaMedia = "38BDF8"
    val aguaProfunda = "0E7490"
    val aguaSima = "0B4F6C"
    // The tone is checked before the value: "agua" and "prot" keep their four-stop gradients at
    // any percentage, and only the default tone switches to the two-stop list above 100. The
    // "prot" list is the default list in reverse order.
    val colors = when {
        tone == "agua" -> listOf(aguaClara, aguaMedia, aguaProfunda, aguaSima).map { ComidaTinta.hex(it) }
        tone == "prot" -> listOf(rojo, ambar, lima, verde).map { ComidaTinta.hex(it) }
        pct > 100 -> listOf(rojo, "dc2626").map { ComidaTinta.hex(it) }
        else -> listOf(verde, lima, ambar, rojo).map { ComidaTinta.hex(it) }
    }
    // The track is calmo for water and a fixed hex for other tones, at 18 % alpha under the fill.
    val bg = ComidaTinta.hex(if (tone == "agua") calmo else "16A34A").copy(alpha = 0.18f)

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(50)),
    ) {
        // Proporcion acotada a 1 para que la barra no pase del ancho.
        val keep = min(1f, pct / 100f)
        drawRect(color = bg)
        // The gradient spans the full width and is then clipped to the filled fraction, so a
        // partial bar shows only the first part of the colour stops instead of squeezing all of
        // them. For example, keep 0.5 on a 300 px bar clips at 150 px and ends at the middle of
        // the gradient.
        clipRect(right = size.width * keep, clipOp = ClipOp.Intersect) {
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = colors,
                    startX = 0f,
                    endX = size.width,
                ),
            )
        }
    }
}

/** Fila de estado: etiqueta, valor y objetivo en letra sobria + barrita fina. */
@Composable
private fun LineaBarra(label: String, obj: JsonObject) {
    val context = LocalContext.current
    // pct may be null; the percentage text is then hidden and Semaforo draws an empty track.
    val pct = obj.i("pct")
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row {
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = Tinta.negro)) { append("$label  ") }
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = Tinta.negro)) {
                        append(obj.s("valor").orEmpty())
                    }
                    obj.s("objetivo")?.let { objetivo ->
                        withStyle(SpanStyle(color = ComidaTinta.gris(0.60))) {
                            append(" / $objetivo")
                        }
                    }
                },
                fontSize = 16.sp,
                modifier = Modifier.weight(1f),
            )
            // The percentage turns to the rojo hex only above 100 and when the tone is not "prot",
            // so protein above its target stays grey.
            if (pct != null) {
                val rojo = "dc2626"
                Text(
                    text = "$pct %",
                    fontSize = 16.sp,
                    color = if (obj.s("tono") != "prot" && pct > 100) ComidaTinta.hex(rojo) else ComidaTinta.gris(0.42),
                )
            }
        }
        // A missing "tono" falls back to "kcal", which gives the default gradient and its
        // over-limit switch.
        Semaforo(value = pct, height = 9.dp, tone = obj.s("tono") ?: "kcal")
    }
}

// The Micros composable draws a heading and one row per entry, each with a name,
// a percentage and a coloured bar.

@Composable
private fun Micros(
    titulo: String,
    lista: List<JsonObject>,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            titulo.uppercase(),
            color = ComidaTinta.gris(0.65),
            fontSize = 10.sp,
            letterSpacing = 1.sp
        )

        // Rows follow list order, and a missing pct counts as 0.
        lista.forEach { micro ->
            val estado = micro.s("estado")
            val pct = micro.i("pct") ?: 0

            Row(verticalAlignment = Alignment.Top) {
                Text(
                    micro.s("nombre").orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = ComidaTinta.gris(0.4),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )

                // Only "sin_datos" replaces the number with a dash; every other state, unknown
                // ones included, shows "pct %".
                val textoPorcentaje = when {
                    estado == "sin_datos" -> "–"
                    else -> "$pct %"
                }

                Text(
                    textoPorcentaje,
                    color = when (estado) {
                        "exceso" -> Color(0xFFCC1A1A)
                        "elevado" -> Color(0xFFD9730D)
                        "sin_datos" -> ComidaTinta.gris(0.8)
                        else -> ComidaTinta.gris(0.25)
                    },
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // Bar colour per state; "sin_datos" and any unlisted state get ComidaTinta.gris(0.83).
            val colorMicro = when (estado) {
                "elevado" -> Color(0xFFFA7317)
                "exceso" -> Color(0xFFDB2626)
                "ok" -> Color(0xFF0FB880)
                "justo" -> Color(0xFFF59E0A)
                "deficit" -> Color(0xFFF77070)
                else -> ComidaTinta.gris(0.83)
            }

            // The draw lambda is remembered per row, keyed on colour and pct, so it is rebuilt
            // only when those change. It paints a full-width rounded track, then a fill of width
            // pct/100 capped at 1: pct 45 fills 45 % and pct 130 fills the whole bar.
            val microDraw = remember(colorMicro, pct) {
                { drawScope: DrawScope ->
                    drawScope.drawRoundRect(
                        color = ComidaTinta.gris(0.87),
                        cornerRadius = CornerRadius(drawScope.size.height)
                    )
                    drawScope.drawRoundRect(
                        color = colorMicro,
                        size = Size(
                            width = drawScope.size.width * (pct / 100f).coerceAtMost(1f),
                            height = drawScope.size.height
                        ),
                        cornerRadius = CornerRadius(drawScope.size.height)
                    )
                }
            }

            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
                onDraw = microDraw
            )
        }
    }
}

@Composable
private fun MacrosDonut(m: JsonObject) {
    val ctx = LocalContext.current
    val partes = m.objs("partes")
    // pintado becomes true in the first LaunchedEffect run only. prog therefore animates from 0 to
    // 1 over 700 ms and the fills grow in when the donut first appears.
    var pintado by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { pintado = true }
    val prog by animateFloatAsState(if (pintado) 1f else 0f, tween(700), label = "anillo")
    var abierto by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(140.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(136.dp)) {
                    // The stroke is 17 dp wide; gap is a fraction of a full turn removed at both
                    // ends of each third of the ring.
                    val grosor = 17.dp.toPx()
                    val gap = 0.02
                    // Only the first three parts are drawn, each in its own third of the ring,
                    // starting from the top at -90 degrees. Part i spans i/3 + 0.02 to (i + 1)/3 -
                    // 0.02 turns, about 105.6 degrees. Part 1 starts at -90 + 0.3533 × 360 = 37.2
                    // degrees.
                    partes.take(3).forEachIndexed { i, p ->
                        val inicio = i / 3.0 + gap
                        val fin = (i + 1) / 3.0 - gap
                        val longitud = fin - inicio
                        // llenoN caps the fill at the whole segment, and excesoN is the share
                        // above 100 %, capped at 1. At pct 150 the fill covers 105.6 degrees and
                        // the overlay covers half of that, 52.8 degrees. From pct 200 upward the
                        // overlay covers the whole segment.
                        val llenoN = minOf(1.0, p.pct().toDouble() / 100.0)
                        val excesoN = minOf(1.0, maxOf(0.0, (p.pct() - 100).toDouble() / 100.0))
                        val start = (-90 + inicio * 360).toFloat()
                        // Drawing order: the faint full track, then the animated fill, then the
                        // thinner darkened excess overlay from the same start angle on top.
                        drawArc(p.color().copy(alpha = 0.26f), start, (longitud * 360).toFloat(), useCenter = false, style = Stroke(grosor, cap = StrokeCap.Butt))
                        drawArc(p.color(), start, (prog * (llenoN * longitud * 360)).toFloat(), useCenter = false, style = Stroke(grosor, cap = StrokeCap.Butt))
                        if (excesoN > 0) {
                            drawArc(p.color().oscuro(0.45f), start, (prog * (longitud * excesoN * 360)).toFloat(), useCenter = false, style = Stroke(grosor * 0.55f, cap = StrokeCap.Butt))
                        }
                    }
                }

                // Columna de excesos, centrada dentro del anillo
                val excesos = partes.take(3).filter { it.exceso() != null }
                // Parts with a non-null exceso are listed inside the ring as "+N g", darkened by
                // 25 %. Only the first three parts are checked, matching the drawn segments.
                if (excesos.isNotEmpty()) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        Text(ctx.tx("EXCESO"), color = SEC, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                        excesos.forEach { p ->
                            Text("+${p.exceso()} g", color = p.color().oscuro(0.25f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Unlike the ring, the legend lists every part, then fibre when a "fibra" object
            // exists. Fibre's percentage comes from "pct" and each macro's from "pctObj".
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                partes.forEach { p ->
                    val nombre = p.s("nombre") ?: ""
                    // The percentage colour is darkened by 30 % for parts that have an excess.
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

        // Fibre is removed from the quality list by its Spanish or English name because it already
        // has its own legend row.
        val calidad = m.objs("calidad").filterNot { it.s("nombre") == "Fibra" || it.s("nombre") == "Fibre" }
        if (calidad.isNotEmpty()) {
            Column(Modifier.padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Row(
                    Modifier.fillMaxWidth().clickable { abierto = !abierto },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(ctx.tx("CALIDAD NUTRICIONAL"), color = ComidaTinta.gris(0.55), fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                    // excedidos counts entries above 100 % whose objetivo text starts with "máx"
                    // or "max"; its red note shows only while the list is closed.
                    val excedidos = calidad.count { (it.i("pct") ?: 0) > 100 && it.s("objetivo").esMax() }
                    if (!abierto && excedidos > 0) {
                        Text(" " + fmt(ctx.tx("· %lld por encima"), excedidos), color = Color.Red, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.weight(1f))
                    // The chevron turns 90 degrees while the list is open.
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
                                    // Above 100 % of a maximum target is red. Otherwise 100 % or
                                    // more gets the 0xFF34C759 colour, and anything lower or a
                                    // missing pct is grey. For example, 120 % of "máx 20 g" is red
                                    // while 120 % of "20 g" is not. Exactly 100 % of a maximum is
                                    // not red.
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

// Porcentaje del objetivo; sin él, el de kcal multiplicado por 3 (tope 300).
private fun pct(obj: JsonObject): Int =
    i(obj, "pctObj") ?: min(300, (i(obj, "pctKcal") ?: 0) * 3)

// Gramos de más sobre el objetivo (al menos 1) cuando se pasa del 100 %.
private fun exceso(obj: JsonObject): Int? {
    val objG = i(obj, "objG") ?: return null
    // pct uses "pctObj", or else "pctKcal" × 3 capped at 300: pctKcal 40 gives 120 and pctKcal 150
    // gives 300.
    if (pct(obj) <= 100) return null
    // Without "objG", or at pct 100 or less, exceso is null. Otherwise it is g minus objG, floored
    // at 1: objG 100 and g 130 give 30. Because pct can come from the kcal fallback, g 90, objG
    // 100 and pctKcal 40 (pct 120) still give 1.
    return max(1, (i(obj, "g") ?: 0) - objG)
}

/**
 * A part without "color" uses the fixed fallback hex string.
 */
private fun color(obj: JsonObject): Color =
    ComidaTinta.hex(s(obj, "color") ?: "888888")

// Oscurece el color multiplicando cada canal por (1 - f).
private fun oscuro(c: Color, f: Float): Color {
    // f = 0.45 gives k = 0.55, so a red channel of 1.0 becomes 0.55. The result is built from RGB
    // alone, so its alpha is the constructor's default of 1 whatever the input had.
    val k = 1 - f
    return Color(c.red * k, c.green * k, c.blue * k)
}

private fun esMax(texto: String?): Boolean {
    // Null counts as an empty string and matches neither prefix. The check is case-sensitive, so
    // "Máx" or "MAX" does not match.
    val t = texto ?: ""
    return t.startsWith("máx") || t.startsWith("max")
}

// The same helpers called on their receiver; own JVM names, since the signatures match.
@JvmName("pctDe") private fun JsonObject.pct(): Int = pct(this)
@JvmName("excesoDe") private fun JsonObject.exceso(): Int? = exceso(this)
@JvmName("colorDe") private fun JsonObject.color(): Color = color(this)
@JvmName("oscuroDe") private fun Color.oscuro(f: Float): Color = oscuro(this, f)
@JvmName("esMaxDe") private fun String?.esMax(): Boolean = esMax(this)

// Una línea de macro (carbos/proteínas/grasas):
// punto de color + nombre; g actuales/objetivo debajo; porcentaje a la
// derecha ("N %" en el color del macro, gris si es 0).
@Composable
private fun LineaMacro(color: Color, nombre: String, g: Int, objetivoG: Int?, pct: Int?, colorOscuro: Color) {
    val context = LocalContext.current
    Column(
        verticalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(11.dp).clip(CircleShape).background(color))
            Spacer(Modifier.width(9.dp))
            Text(
                text = nombre,
                modifier = Modifier.weight(1f),
                color = Tinta.negro, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // A null pct shows no percentage. 0 % is grey and any other value uses colorOscuro.
            if (pct != null) {
                Text("$pct %", color = if (pct == 0) ComidaTinta.gris(0.42) else colorOscuro,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // The 20 dp indent equals the 11 dp dot plus the 9 dp spacer, so the grams line sits under
        // the name. It reads "g / objetivo g", or just "g g" without a target.
        Text(
            text = if (objetivoG != null) "${miles(g)} / ${miles(objetivoG)} g" else "${miles(g)} g",
            modifier = Modifier.padding(start = 20.dp),
            color = SEC, fontSize = 15.sp
        )
    }
}

// Vaso con pajita trazado en proporción al tamaño del lienzo.
@Composable
internal fun VasoPajita() {
    val context = LocalContext.current
    Canvas(Modifier.width(17.dp).height(24.dp)) {
        // Every coordinate is a fraction of the canvas, so the drawing scales with it; for
        // example, the lid top is at 0.24 × 24 dp = 5.76 dp.
        val w = size.width
        val h = size.height
        // One Path holds the straw, lid, body and level line. Each moveTo starts a separate
        // subpath so the pieces are not joined, and a single stroke draws them all.
        val p = Path()
        val tapaArriba = h * 0.24f
        // Pajita
        p.moveTo(0.5f * w, tapaArriba)
        p.lineTo(0.6f * w, 0.03f * h)
        p.lineTo(0.84f * w, 0f)
        // Tapa
        val tapaAbajo = 0.37f * h
        // The lid spans 6 % to 94 % of the width, between 24 % and 37 % of the height.
        p.addRoundRect(RoundRect(w * 0.06f, tapaArriba, w * 0.94f, tapaAbajo, CornerRadius(0.08f * w)))
        // Cuerpo del vaso
        p.moveTo(0.14f * w, tapaAbajo)
        // The body narrows from 0.14–0.86 of the width under the lid to 0.26–0.74 at the base, and
        // is left open at the top.
        p.lineTo(0.26f * w, h)
        p.lineTo(0.74f * w, h)
        p.lineTo(0.86f * w, tapaAbajo)
        // Línea del nivel
        val nivel = h * 0.56f
        p.moveTo(0.18f * w, nivel)
        p.lineTo(w * 0.82f, nivel)
        // The path is stroked, not filled, 2 dp wide with round caps and joins.
        drawPath(
            p, ComidaTinta.medio,
            style = Stroke(
                width = 2.dp.toPx(),
                cap = StrokeCap.Round, join = StrokeJoin.Round,
            ),
        )
    }
}

// MARK: - Portada

@Composable
private fun TarjetaAlimentacion(titulo: String, onClick: () -> Unit) {
    val context = LocalContext.current
    // The top padding comes before the card modifiers, so the 4 dp gap is outside the card and its
    // click area. The 16 dp inner padding comes after clickable, so the whole card responds to
    // taps.
    Row(
        Modifier.padding(top = 4.dp).fillMaxWidth().tarjetaComida().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.Filled.AutoAwesome,
            contentDescription = null,
            tint = ComidaTinta.medio,
            modifier = Modifier.size(24.dp).padding(top = 1.dp),
        )
        Spacer(Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                titulo,
                fontSize = 19.sp, fontWeight = FontWeight.SemiBold, color = ComidaTinta.medio,
            )
            Text(
                tx(context, "Resumen de tus últimos 7 y 30 días"),
                fontSize = 15.sp, color = SEC,
            )
            HorizontalDivider(
                Modifier.padding(vertical = 9.dp),
                color = Color(0x1F000000),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tx(context, "Ver análisis de alimentación"),
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = ComidaTinta.medio,
                    modifier = Modifier.weight(1f),
                )
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = SEC)
            }
        }
    }
}

/** Círculo de 3 puntitos (menú de la comida). */
@Composable
private fun PuntosCirculo(desc: String, onClick: () -> Unit) {
    // The outer 26 dp circle is the clipped tap area. The inner 21 dp ring is drawn with SEC and
    // carries desc as the icon's content description.
    Box(
        modifier = Modifier.padding(start = 6.dp).size(26.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Box(modifier = Modifier.size(21.dp).border(1.5.dp, SEC, CircleShape), contentAlignment = Alignment.Center) {
            androidx.compose.material3.Icon(
                Icons.Filled.MoreHoriz, contentDescription = desc, modifier = Modifier.size(15.dp), tint = SEC
            )
        }
    }
}

/** Una comida como tarjeta. */
@Composable
fun UnaComida(
    comida: JsonObject,          // {id, tramo, nombre?, tramoNombre?, items}
    tramos: List<JsonObject>,
    habituales: List<JsonObject>,
    dia: String,
    onEditar: (String) -> Unit,
    onActualizar: (Map<String, Any?>) -> Unit,
    onSeleccionar: (JsonObject) -> Unit
) {
    val ctx = LocalContext.current
    // Per-card state: exp expands the card, menu opens the three-dots menu, and borrar shows the
    // delete confirmation.
    val exp = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val borrar = remember { mutableStateOf(false) }
    // A missing "id" or "tramo" becomes an empty string.
    val id = comida.s("id") ?: ""
    val clave = comida.s("tramo") ?: ""
    // A tap anywhere on the card toggles expansion, and animateContentSize animates the height
    // change between the food count and the full list.
    CajaComida(modifier = Modifier.animateContentSize(), onClick = { exp.value = !exp.value }) {
        // Arguments go by position into the ColumnScope overload. The meal id arrives as titulo,
        // the recipes as opciones, the other slots as niveles and the delete state as seleccion.
        // The favourite flag becomes soloLectura, all slots lista, onActualizar onSeleccion,
        // onEditar onMenuAccion and onSeleccionar onCambio.
        CajaComida(
            comida, exp, ctx, menu, id, habituales, tramos.filter { it.s("clave") != clave }, borrar,
            comida.b("favorito"), comida.objs("items"), tramos, clave, dia, onActualizar, onEditar, onSeleccionar,
        )
    }
    // The dialog shows while borrar is true, which the menu's delete entry sets. Only the confirm
    // button emits the delete action. The question names the meal by "nombre", then "tramoNombre",
    // then an empty string.
    if (borrar.value) {
        AlertDialog(
            onDismissRequest = { borrar.value = false },
            confirmButton = {
                TextButton(onClick = { confirmDeleteMeal(onActualizar, id, borrar) }) {
                    Text(tx(ctx, "Borrar"), color = Color(0xFFDC2626))
                }
            },
            dismissButton = { TextButton(onClick = { borrar.value = false }) { Text(tx(ctx, "Cancelar")) } },
            text = { Text(fmt(tx(ctx, "¿Borrar «%@» con todos sus alimentos?"), comida.s("nombre") ?: comida.s("tramoNombre") ?: "")) },
        )
    }
}

// Contenido de la tarjeta de una comida: cabecera con foto, tramo, nombre, kcal y menú,
// y debajo el contador de alimentos o la lista de alimentos.
@Composable
internal fun ColumnScope.CajaComida(
    comida: JsonObject,
    expandido: MutableState<Boolean>,
    context: Context,
    menuAbierto: MutableState<Boolean>,
    titulo: String,
    opciones: List<JsonObject>,
    niveles: List<JsonObject>,
    seleccion: MutableState<Boolean>,
    soloLectura: Boolean,
    alimentos: List<JsonObject>,
    lista: List<JsonObject>,
    clave: String,
    fecha: String,
    onSeleccion: (Map<String, Any?>) -> Unit,
    onMenuAccion: (String) -> Unit,
    onCambio: (JsonObject) -> Unit,
) {
    Row(verticalAlignment = Alignment.Top) {
        // Miniatura redondeada de la comida a la izquierda (si la hay).
        comida.s("fotoUrl")?.let {
            // A thumbnail appears only when "fotoUrl" exists, followed by a 10 dp gap.
            ComidaImagen(it, 56.dp, 12.dp)
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Etiqueta de tramo: píldora gris.
            Text((comida.s("icono") ?: "") + " " + (comida.s("tramoNombre") ?: "").uppercase(),
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(ComidaTinta.gris(0.95)).padding(horizontal = 9.dp, vertical = 4.dp))
            // The meal name is optional and wraps to at most two lines.
            comida.s("nombre")?.let { Text(it, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        }
        // Kcal y proteína a la derecha.
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
            // Missing kcal or protein values show as 0.
            Text("${comida.i("kcal") ?: 0} kcal", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("${comida.i("proteina") ?: 0} g prot.", fontSize = 13.sp, color = SEC)
        }
        // Menú de tres puntos con las opciones de la comida.
        Box {
            // Tapping only sets menuAbierto. MenuNiveles receives the close callback and an
            // entries lambda remembered on the context, callbacks, id and both lists. That lambda
            // passes soloLectura to mealMenuEntries in its favourite position.
            PuntosCirculo(context.tx("Más opciones")) { menuAbierto.value = true }
            MenuNiveles(
                menuAbierto.value,
                { menuAbierto.value = false },
                remember(context, onMenuAccion, titulo, opciones, onSeleccion, soloLectura, niveles) { { mealMenuEntries(context, soloLectura, onMenuAccion, titulo, opciones, onSeleccion, niveles, seleccion) } },
            )
        }
    }
    // Plegada, solo el contador de alimentos; expandida, una fila por alimento.
    if (!expandido.value) {
        // When collapsed only the count shows: exactly one item uses the singular text, and any
        // other count, 0 included, goes through the plural format.
        Text(
            if (alimentos.size == 1) context.tx("1 alimento · toca para ver")
            else fmt(context.tx("%ld alimentos · toca para ver"), alimentos.size),
            fontSize = 12.sp, color = SEC,
        )
    } else {
        // When expanded, each food gets a row with every slot, the slot key and the date, so its
        // menu can move or replicate it.
        alimentos.forEach { a ->
            FilaAlimentoComida(a, lista, clave, fecha, onSeleccion, onCambio)
        }
    }
}

// Builds the menu entries for a meal and the actions that each entry sends, plus the delete confirmation.
private fun mealMenuEntries(
    context: Context,
    isFavorite: Boolean,
    navigate: (String) -> Unit,
    mealId: String,
    recipes: List<JsonObject>,
    sendOnClick: (Map<String, Any?>) -> Unit,
    slots: List<JsonObject>,
    showDialog: MutableState<Boolean>
): List<Entrada> {
    // Entries with raya = true and an empty label split the list into four groups: edit; recipe
    // actions; favourite and move; delete. Submenus are hijos lambdas, so their lists are built
    // only when those lambdas run. Mover a… sends "mover" with a slot's "clave" and lists only the
    // slots passed in, which UnaComida filters to exclude the meal's own tramo. The delete entry
    // only opens the dialog.
    return listOf(
        Entrada(tx(context, "Editar"), Icons.Filled.Edit, accion = { navigate("/comida/editar/$mealId") }),
        Entrada("", null, raya = true),
        Entrada(
            tx(context, "Añadir a una receta"),
            Icons.AutoMirrored.Filled.PlaylistAdd,
            hijos = {
                if (recipes.isEmpty()) {
                    // With no recipes, the submenu holds a single entry with apagada = true and no
                    // action.
                    listOf(Entrada(tx(context, "Aún no tienes recetas"), apagada = true))
                } else {
                    // Each recipe entry sends "anadirAReceta" with the meal id and that recipe's
                    // "id" as favId.
                    recipes.map { recipe ->
                        Entrada(s(recipe, "nombre") ?: "", accion = {
                            sendOnClick(mapOf("accion" to "anadirAReceta", "mealId" to mealId, "favId" to s(recipe, "id")))
                        })
                    }
                }
            }
        ),
        Entrada(
            tx(context, "Guardar como receta nueva"),
            Icons.AutoMirrored.Filled.MenuBook,
            accion = { navigate("/comida/recetas/nueva?meal=$mealId") }
        ),
        Entrada("", null, raya = true),
        if (isFavorite) {
            // Only one favourite entry is built; the current flag decides whether it sends
            // "favoritos" with poner false or true.
            Entrada(
                tx(context, "Quitar de favoritos"),
                Icons.Filled.StarBorder,
                accion = { sendOnClick(mapOf("accion" to "favoritos", "mealId" to mealId, "poner" to false)) }
            )
        } else {
            Entrada(
                tx(context, "Añadir a favoritos"),
                Icons.Filled.Star,
                accion = { sendOnClick(mapOf("accion" to "favoritos", "mealId" to mealId, "poner" to true)) }
            )
        },
        Entrada(
            tx(context, "Mover a…"),
            Icons.Filled.SwapHoriz,
            hijos = {
                slots.map { slot ->
                    Entrada(s(slot, "nombre") ?: "", accion = {
                        sendOnClick(mapOf("accion" to "mover", "mealId" to mealId, "slot" to s(slot, "clave")))
                    })
                }
            }
        ),
        Entrada("", null, raya = true),
        Entrada(
            tx(context, "Borrar esta comida"),
            Icons.Filled.Delete,
            rojo = true,
            accion = { setDialogVisible(showDialog, true) }
        )
    )
}

/**
 * Called from the dialog's confirm button, and the only path here that emits "borrarComida"; the
 * dialog is hidden before the action is sent.
 */
private fun confirmDeleteMeal(sendOnClick: (Map<String, Any?>) -> Unit, mealId: String, showDialog: MutableState<Boolean>) {
    setDialogVisible(showDialog, false)
    sendOnClick(mapOf("accion" to "borrarComida", "mealId" to mealId))
}

/**
 * Shared by the delete menu entry, which passes true, and the confirm handler, which passes false.
 */
private fun setDialogVisible(s: MutableState<Boolean>, v: Boolean) { s.value = v }

@Composable
private fun FilaAlimentoComida(
    item: JsonObject,
    items: List<JsonObject>,
    clave: String,
    fecha: String,
    onReplicar: (Map<String, Any?>) -> Unit,
    onSeleccionar: (JsonObject) -> Unit,
) {
    val context = LocalContext.current
    // Each row owns its own menu flag.
    var menuAbierto by remember { mutableStateOf(false) }
    val id = item.s("id") ?: ""
    // items holds the slots with their "clave". others drops the current slot and feeds Mover a…
    // and the same-day replicate block; the next- and previous-day submenus use the full list.
    val others = items.filter { it.s("clave") != clave }

    Row(
        modifier = Modifier.padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.s("nombre") ?: "",
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            val gramos = item.i("gramos") ?: 0
            val unidad = item.s("unidad") ?: "g"
            val kcal = item.i("kcal") ?: 0
            val proteinas = item.i("proteina") ?: 0
            // For example, 150 g, 230 kcal and 12 g of protein read "150 g · 230 kcal · 12 g".
            // Missing numbers become 0 and a missing unit becomes "g".
            val nutrientes = "$gramos $unidad · $kcal kcal · $proteinas g"

            Text(
                text = nutrientes,
                color = SEC,
                fontSize = 11.sp,
            )
        }

        Box {
            // The button's description includes the food name through the %@ placeholder.
            PuntosCirculo(
                fmt(
                    tx(context, "Más opciones de %@"),
                    item.s("nombre") ?: "",
                )
            ) { menuAbierto = true }

            MenuNiveles(
                expanded = menuAbierto,
                cerrar = { menuAbierto = false },
            ) {
                // onReplicar becomes the write channel and onSeleccionar the edit callback; from
                // PortadaComida that callback opens the grams sheet for this row.
                menuOpcionesComida(context, item, others, onReplicar, id, fecha, items, onSeleccionar)
            }
        }
    }
}

private fun replicar(
    itemId: String,
    onAccion: (Map<String, Any?>) -> Unit,
    fecha: String,
    slot: String,
    dias: Int,
) {
    // The base action names the item and the target slot; "destinoFecha" is added only for a
    // non-zero day offset.
    val p = mutableMapOf<String, Any?>(
        "accion" to "replicarItem",
        "itemId" to itemId,
        "slot" to slot,
    )
    // An offset of 0 replicates within the same day and does not parse fecha.
    if (dias != 0) {
        // An unparseable date cancels the action
        val destino = runCatching {
            // plusDays crosses month and year boundaries, and toString gives ISO yyyy-MM-dd; an
            // offset of -1 gives the previous day.
            LocalDate.parse(fecha).plusDays(dias.toLong()).toString()
        }.getOrNull() ?: return
        p["destinoFecha"] = destino
    }
    // Reached only when the date step succeeded or was skipped.
    onAccion(p)
}

// Selector de gramos con botones −/+ y barra deslizante abajo.
@Composable
fun SelectorGramos(gramos: Float, unidad: String, detalle: String? = null, cambiar: (Float) -> Unit) {
    val context = LocalContext.current
    // Values above 600 still show in the number and move with the buttons, while the slider thumb
    // stays at its 600 end. Dragging snaps to the nearest multiple of 5: 237.4 → 47.48 → 47 → 235.
    // Any larger value is replaced once the slider moves.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // toInt truncates the number, so 12.9 shows as 12.
            Text("${gramos.toInt()}", fontSize = 44.sp, fontWeight = FontWeight.SemiBold)
            Text(" $unidad", fontSize = 20.sp, color = SEC)
            Spacer(Modifier.weight(1f))
            if (detalle != null) Text(detalle, fontSize = 15.sp, color = SEC)
        }
        // Grupo de botones −/+ juntos
        Row(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clip(RoundedCornerShape(10.dp))
                .background(ComidaTinta.gris(0.92)),
            verticalAlignment = Alignment.Top
        ) {
            // Minus steps down by 10 and clamps at 0, so 5 becomes 0; plus steps up by 10 with no
            // upper bound.
            Box(Modifier.size(width = 52.dp, height = 34.dp)
                .clickable { cambiar(max(gramos - 10f, 0f)) }, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Remove, "−")
            }
            Box(Modifier.width(1.dp).height(34.dp).padding(vertical = 8.dp)
                .background(ComidaTinta.gris(0.75)))
            Box(Modifier.size(width = 52.dp, height = 34.dp)
                .clickable { cambiar(gramos + 10f) }, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Add, "+")
            }
        }
        // Barra deslizante abajo; redondea a múltiplos de 5
        Slider(
            value = min(gramos, 600f),
            onValueChange = { v -> cambiar(((v / 5f).roundToInt() * 5).toFloat()) },
            valueRange = 0f..600f,
            colors = SliderDefaults.colors(
                thumbColor = ComidaTinta.medio,
                activeTrackColor = ComidaTinta.medio,
                inactiveTrackColor = ComidaTinta.gris(0.88)
            )
        )
    }
}

// MARK: - Gramos selector steps
private fun Float.bajar05(cambiar: (Float) -> Unit) = cambiar(maxOf(0f, (this - 5)))
private fun Float.subir05(cambiar: (Float) -> Unit) = cambiar(minOf(3000f, (this + 5)))

// MARK: - Supplements (Portada)
@Composable
fun SuplementosDelDia(s: JsonObject, marcar: (String, Boolean) -> Unit, abrir: (String) -> Unit) {
    val context = LocalContext.current
    val verTodos = remember { mutableStateOf(false) }
    // Pending and taken entries come as separate lists. total drives both the empty-state check
    // and the taken counter in the second card.
    val pendientes = objs(s, "pendientes")
    val tomados = objs(s, "tomados")
    val total = s.i("total") ?: 0
    val etiqueta = s.s("etiquetaDia") ?: ""
    // Quick-access buttons: one opens the supplements screen, the other opens it
    // with "nuevo=1" to add a new one.
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
        // Both buttons open the supplements route; the second adds nuevo=1 and gets the tinted
        // background.
        Box(Modifier.weight(1f).botonComida().clickable { abrir("/comida/suplementos") }.padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
            Text(tx(context, "Mis suplementos"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Box(Modifier.weight(1f).botonComida(ComidaTinta.claro.copy(alpha = 0.3f)).clickable { abrir("/comida/suplementos?nuevo=1") }.padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
            Text(tx(context, "＋ Añadir"), color = ComidaTinta.medio, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
    CajaComida {
        Text(tx(context, "PENDIENTES"), color = ComidaTinta.gris(0.63), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
        // total is checked first, so with no supplements the add hint shows even though pendientes
        // is also empty. Otherwise an empty pending list shows the all-taken line with etiqueta.
        when {
            total == 0 -> Text(tx(context, "Aún no tienes suplementos. Añádelos con el botón de arriba."), color = SEC, fontSize = 15.sp)
            pendientes.isEmpty() -> Text(fmt(tx(context, "Todos tomados %@ ✓"), etiqueta), color = Color(0xFF058059), fontSize = 15.sp)
        }
        // Only the first five pending items are shown until the user asks for all of them
        val visibles = if (verTodos.value) pendientes else pendientes.take(5)
        // A pending row's button calls marcar with the id and false; a missing id becomes an empty
        // string.
        visibles.forEach { FilaSuplemento(it, false, { marcar(it.s("id") ?: "", false) }, null) }
        // The show-all link appears only above five pending items. Nothing here sets verTodos back
        // to false, so the full list stays open while this state lives.
        if (pendientes.size > 5 && !verTodos.value) {
            Text(fmt(tx(context, "Mostrar todos (%lld)"), pendientes.size), Modifier.fillMaxWidth().clickable { verTodos.value = true }.padding(6.dp), fontSize = 15.sp, textAlign = TextAlign.Center)
        }
    }
    // The argument types select the private overload, which draws the taken card.
    SuplementosDelDia(tomados, context, etiqueta, total, marcar)
}

@Composable
private fun SuplementosDelDia(
    marcados: List<JsonObject>,
    context: Context,
    label: String,
    total: Int,
    onQuitar: (String, Boolean) -> Unit,
) {
    CajaComida {
        // Header: section label on the left, taken/total counter on the right
        Row {
            Text(
                fmt(tx(context, "TOMADOS %@"), label.uppercase()),
                Modifier.weight(1f),
                color = ComidaTinta.gris(0.63),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp,
            )
            // The counter is the number of taken entries over total, for example 3/5.
            Text("${marcados.size}/$total", color = SEC, fontSize = 15.sp)
        }
        if (marcados.isEmpty()) {
            Text(tx(context, "Nada marcado todavía. Toca «+» según los tomes."), color = SEC, fontSize = 15.sp)
        }
        // Every taken row's minus button sends the id with true. Only "repetible" supplements get
        // the extra plus button, which sends false, the same flag as a pending tap.
        marcados.forEach { s ->
            FilaSuplemento(
                s,
                true,
                { onQuitar(s.s("id") ?: "", true) },
                if (s.b("repetible"))
                    { { onQuitar(s.s("id") ?: "", false) } }
                else null,
            )
        }
    }
}

@Composable
private fun FilaSuplemento(
    suplemento: JsonObject,
    hecho: Boolean,
    onClick: () -> Unit,
    onOtraToma: (() -> Unit)?
) {
    val ctx = LocalContext.current
    // Taken rows get a tinted fill and no border; pending rows are white with a faint 1 dp outline
    // in the same 14 dp shape.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (hecho) Color(0xFFEDFCF2) else Color.White)
            .then(if (hecho) Modifier else Modifier.border(1.dp, Color(0x0D000000), RoundedCornerShape(14.dp)))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image path comes from rutaFotoSuplemento with the supplement id and "fotoKey"; taken
        // rows use the smaller 32 dp size.
        ComidaImagen(
            rutaFotoSuplemento(suplemento.s("id") ?: "", suplemento.s("fotoKey")),
            if (hecho) 32.dp else 36.dp,
            0.dp,
            "💊"
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // For example, a taken "Magnesio" with dosis "300 mg" reads "✓ Magnesio · 300 mg";
            // without dosis the suffix is left out.
            val nombre = (if (hecho) "✓ " else "") +
                (suplemento.s("nombre") ?: "") +
                (suplemento.s("dosis")?.let { " · $it" } ?: "")
            Text(nombre, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                 color = if (hecho) Color(0xFF055938) else Tinta.negro)
            if (hecho) {
                // A missing "tomas" counts as one; more than one take is shown larger, semibold
                // and in ComidaTinta.medio.
                val veces = suplemento.i("tomas") ?: 1
                Text(
                    if (veces == 1) tx(ctx, "1 toma") else fmt(tx(ctx, "%ld tomas"), veces),
                    fontSize = if (veces > 1) 12.sp else 11.sp,
                    fontWeight = if (veces > 1) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (veces > 1) ComidaTinta.medio else SEC
                )
            } else {
                val momento = suplemento.s("momento") ?: ""
                // Pending rows show "momento" plus the 7-day adherence when present: "Noche" and
                // 80 give "Noche · 7 d: 80 %".
                val info = suplemento.i("adherencia")?.let { " · 7 d: $it %" } ?: ""
                Text(momento + info, fontSize = 11.sp, color = SEC)
            }
        }
        Row(verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The round button shows + on pending rows and − on taken rows, and calls onClick in
            // both cases.
            Box(
                Modifier.size(32.dp).clip(CircleShape)
                    .background(if (hecho) ComidaTinta.gris(0.93) else Color.Black)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    if (hecho) Icons.Filled.Remove else Icons.Filled.Add,
                    null, tint = if (hecho) SEC else Color.White,
                    modifier = Modifier.size(18.dp)
                )
            }
            // The second button appears only when a callback for another take is passed.
            if (onOtraToma != null) {
                Box(
                    Modifier.size(32.dp).clip(CircleShape)
                        .background(ComidaTinta.medio)
                        .clickable(onClick = onOtraToma),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = fmt(tx(ctx, "Otra toma de %@"), suplemento.s("nombre") ?: ""),
                        tint = Color.White,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }
    }
}

// Row of buttons that open the add-food screen for the given date in its three modes.
@Composable
private fun BotonesComida(
    fechaIso: String,
    onNavigate: (String) -> Unit
) {
    val context = LocalContext.current
    // Fixed 60 dp row. The weights .43, .37 and .2 sum to 1 and share the width left after the two
    // 9 dp gaps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Click lambdas are remembered on fechaIso and onNavigate. All three open /comida/anadir
        // with the date; the second adds modo=bebida and the third modo=mios. This first button
        // passes an empty icon slot.
        BotonComida(
            texto = tx(context, "Añadir comida"),
            relleno = true,
            modificador = Modifier.weight(.43f),
            alClick = remember(fechaIso, onNavigate) { { onNavigate("/comida/anadir?fecha=$fechaIso") } }
        ) { }
        BotonComida(
            texto = tx(context, "Añadir bebida"),
            relleno = false,
            modificador = Modifier.weight(.37f),
            alClick = remember(fechaIso, onNavigate) { { onNavigate("/comida/anadir?fecha=$fechaIso&modo=bebida") } }
        ) { VasoPajita() }
        BotonComida(
            texto = tx(context, "Más"),
            relleno = false,
            modificador = Modifier.weight(.2f),
            alClick = remember(fechaIso, onNavigate) { { onNavigate("/comida/anadir?fecha=$fechaIso&modo=mios") } }
        ) {
            Icon(
                imageVector = Icons.Filled.MoreHoriz,
                contentDescription = tx(context, "Más: tus alimentos"),
                modifier = Modifier.size(26.dp),
                tint = Tinta.negro
            )
        }
    }
}

// Single button: an icon above a one-line label; the filled variant gets a tinted background.
@Composable
private fun BotonComida(
    texto: String,
    relleno: Boolean,
    modificador: Modifier,
    alClick: () -> Unit,
    icono: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Only the filled variant passes a tint to botonComida; the other passes null. The click area
    // covers the whole column, padding included.
    Column(
        modifier = modificador
            .fillMaxHeight()
            .botonComida(if (relleno) ComidaTinta.claro.copy(alpha = .30f) else null)
            .clickable(onClick = alClick)
            .padding(horizontal = 6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon box has a fixed 24 dp height, so buttons with and without an icon place their
        // labels at the same height.
        Box(modifier = Modifier.height(24.dp), contentAlignment = Alignment.Center) { icono() }
        Spacer(modifier = Modifier.height(2.dp))
        // softWrap false with maxLines 1 keeps the label on one line, with an ellipsis in the
        // narrow weighted slots.
        Text(
            text = texto,
            color = if (relleno) ComidaTinta.medio else Tinta.negro,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}

/** Menú de más opciones de una fila de comida (Editar · Mover a… · Replicar en… · Crear receta · Copiar a Mis alimentos · [Favorito] · Borrar). */
private fun menuOpcionesComida(
    ctx: Context,
    item: JsonObject,
    slots: List<JsonObject>,
    escribir: (Map<String, Any?>) -> Unit,
    itemId: String,
    dateISO: String,
    /** Comidas (clave/nombre) de los días siguiente y anterior, para «Replicar en…». */
    diasCercanos: List<JsonObject>,
    alEditar: (JsonObject) -> Unit,
): List<Entrada> = buildList {
    // Editar (arriba del todo).
    add(Entrada(tx(ctx, "Editar"), Icons.Filled.Edit, accion = { alEditar(item) }))
    // Editar hands the whole row to alEditar. Mover a… sends "moverItem" with the chosen slot's
    // "clave", and its slots exclude the row's current one.
    add(Entrada(tx(ctx, "Mover a…"), Icons.Filled.SwapHoriz,
        hijos = {
            slots.map { slot ->
                Entrada(s(slot, "nombre") ?: "", accion = {
                    escribir(mapOf("accion" to "moverItem", "itemId" to itemId, "slot" to s(slot, "clave")))
                })
            }
        }))
    // The same-day block sends offset 0 to replicar for each other slot. The next- and
    // previous-day submenus list every slot and send +1 and -1.
    add(Entrada(tx(ctx, "Replicar en…"), Icons.Filled.LibraryAdd,
        hijos = {
            buildList {
                // Mismo día: las comidas actuales.
                add(Entrada(tx(ctx, "Este día"), cabecera = true))
                // A missing slot key is passed to replicar as an empty string.
                slots.forEach { slot ->
                    add(Entrada(s(slot, "nombre") ?: "", accion = {
                        replicar(itemId, escribir, dateISO, s(slot, "clave") ?: "", 0)
                    }))
                }
                // A raya entry with an empty label separates the same-day block from the other-day
                // submenus.
                add(Entrada("", raya = true))
                // Día siguiente / anterior: pedimos la comida por nombre.
                add(Entrada(tx(ctx, "Día siguiente"), hijos = {
                    diasCercanos.map { d -> Entrada(s(d, "nombre") ?: "", accion = {
                        replicar(itemId, escribir, dateISO, s(d, "clave") ?: "", 1)
                    }) }
                }))
                // Same list as the next-day submenu, with offset -1.
                add(Entrada(tx(ctx, "Día anterior"), hijos = {
                    diasCercanos.map { d -> Entrada(s(d, "nombre") ?: "", accion = {
                        replicar(itemId, escribir, dateISO, s(d, "clave") ?: "", -1)
                    }) }
                }))
            }
        }))
    // Desde una fila ya guardada, la receta se crea en /comida/recetas/nueva.
    add(Entrada(tx(ctx, "Crear receta"), Icons.AutoMirrored.Filled.MenuBook, accion = {
        val g = i(item, "gramos") ?: 0
        escribir(mapOf("__abrir" to "/comida/recetas/nueva?food=${URLEncoder.encode(s(item, "foodId") ?: "", "UTF-8")}" + if (g > 0) "&g=$g" else ""))
    }))
    // Copia el alimento a Mis alimentos.
    add(Entrada(tx(ctx, "Copiar a Mis alimentos"), Icons.Filled.Download, accion = {
        escribir(mapOf("accion" to "copiarAlimento", "itemId" to itemId))
    }))
    // The favourite entry exists only when the item has a "favorito" key. Its label, its icon and
    // the "poner" value it sends all follow the inverse of the current flag.
    if (item["favorito"] != null) {
        val fav = b(item, "favorito")
        add(Entrada(tx(ctx, if (fav) "Quitar de favoritos" else "Añadir a favoritos"),
            if (fav) Icons.Filled.StarBorder else Icons.Filled.Star,
            accion = { escribir(mapOf("accion" to "favorito", "itemId" to itemId, "poner" to !fav)) }))
    }
    // Deleting a single item sends "borrarItem" directly, with no confirmation, unlike deleting a
    // whole meal.
    add(Entrada(tx(ctx, "Borrar"), Icons.Filled.Delete, rojo = true, accion = {
        escribir(mapOf("accion" to "borrarItem", "itemId" to itemId))
    }))
}

// Sheet "Cantidad": selector de gramos; al guardar devuelve el valor entero.
@Composable
private fun CambiarGramos(item: JsonObject, onDismiss: () -> Unit, onGramos: (Int) -> Unit) {
    val ctx = LocalContext.current
    // The start value is the row's grams or 0. The state has no key, but PortadaComida sets
    // cambiarGr to null on close, so the next opening composes fresh from the new row.
    var valor by remember { mutableFloatStateOf((i(item, "gramos") ?: 0).toFloat()) }
    // Dismissing the sheet calls onDismiss and emits nothing.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Tinta.papel) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(tx(ctx, "Cantidad"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(s(item, "nombre") ?: "", fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center)
            // Uses the item's unit, defaulting to "g", and keeps every change local until Guardar.
            SelectorGramos(valor, s(item, "unidad") ?: "g") { valor = it }
            // Saving truncates the float, so 152.7 becomes 152; values set with the slider are
            // already multiples of 5.
            BotonNegro(tx(ctx, "Guardar")) { onGramos(valor.toInt()) }
        }
    }
}

// Small helpers that read and write the state holders of the food screens.
private fun storeJsonObject(state: androidx.compose.runtime.MutableState<JsonObject?>, jsonObject: JsonObject?) { state.value = jsonObject }
private fun readFloatState(state: androidx.compose.runtime.State<Float>): Float = state.value
private fun setFloatState(state: androidx.compose.runtime.MutableFloatState, value: Float) { state.floatValue = value }
