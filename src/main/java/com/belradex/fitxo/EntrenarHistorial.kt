/*
 * Shows a paged workout history with an optional sport filter. The screen reads a starting sport
 * from the route and keeps the list, the known sports, the next-page cursor and the loading,
 * loaded and error flags as remembered state. pedir fills that state from Red.get, and the
 * stateless view turns it into a header, a filter row, workout cards and one footer that shows a
 * spinner, an error with retry, or an empty message. Changing the filter restarts the first-page
 * load, and callbacks launch further pages or reloads on the screen's coroutine scope.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** 📅 Historial de entrenos. */
@Composable
fun EntrenarHistorial(ruta: String, nav: Navegador) {
    // El deporte de la ruta solo se acepta si son minúsculas a-z.
    val deporte = ruta.substringAfter("deporte=", "").substringBefore('&')
                      .takeIf { it.isNotEmpty() && it.all { c -> c in 'a'..'z' } }
    // The starting value comes from the route. Any later change re-keys the LaunchedEffect below
    // and starts a fresh first-page load.
    val filtro = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(deporte) }
    // A snapshot list, so appends made by pedir recompose the LazyColumn directly. pedir mutates
    // it in place and never replaces it.
    val entrenos = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateListOf<kotlinx.serialization.json.JsonObject>() }
    // Replaced only when a response carries a non-empty sports list, so an earlier list survives a
    // response without one.
    val deportes = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(emptyList<kotlinx.serialization.json.JsonObject>()) }
    // Cursor taken from the last response. When it is null there are no more pages, and cargarMas
    // does nothing.
    val siguiente = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val cargando = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Stays false until a request has finished, whether it succeeded or failed. This separates
    // "not answered yet" from "answered with nothing", so the empty message never shows before the
    // first answer.
    val cargado = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Holds an exception message, and only when the failed load left the list empty.
    val fallo = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Loads started from callbacks run on this scope because callbacks run outside composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Página 1 (o primera página filtrada) al entrar y al cambiar de filtro.
    androidx.compose.runtime.LaunchedEffect(filtro.value) {
        // Clearing the list and resetting cargado before the request hides the old filter's cards
        // and keeps the empty state hidden until the new answer arrives. A filter change cancels
        // this coroutine and starts a new one.
        cargado.value = false
        entrenos.clear()
        // A null cursor asks for the first page.
        pedir(entrenos, filtro, cargando, deportes, siguiente, fallo, cargado, null)
    }

    // cargarMas ignores calls while a load is running or when no cursor remains, so page requests
    // never overlap.
    HistorialContenido(entrenos = entrenos,
        deportes = deportes.value,
        filtro = filtro.value,
        cambiarFiltro = { filtro.value = it },
        cargando = cargando.value, cargado = cargado.value, fallo = fallo.value, nav = nav,
        cargarMas = {
            if (!cargando.value) siguiente.value?.let { s ->
                scope.launch {
                    pedir(entrenos, filtro, cargando, deportes, siguiente, fallo, cargado, s)
                }
            }
        },
        recargar = {
            scope.launch {
                // Reloads from the first page. pedir clears the list only after a response
                // arrives, so a failed retry leaves any cards already shown in place.
                pedir(entrenos, filtro, cargando, deportes, siguiente, fallo, cargado, null)
            }
        })
}

/**
 * Fetches one page of up to 30 workouts, before the cursor antes when it is given, and merges it
 * into the shared state. cargando is set for the whole call, and cargado ends true whatever the
 * outcome, unless the filter changed meanwhile and a newer load owns both flags.
 */
suspend fun pedir(entrenos: androidx.compose.runtime.snapshots.SnapshotStateList<kotlinx.serialization.json.JsonObject>,
                          filtro: androidx.compose.runtime.MutableState<String?>,
                          cargando: androidx.compose.runtime.MutableState<Boolean>,
                          deportes: androidx.compose.runtime.MutableState<List<kotlinx.serialization.json.JsonObject>>,
                          siguiente: androidx.compose.runtime.MutableState<String?>,
                          fallo: androidx.compose.runtime.MutableState<String?>,
                          cargado: androidx.compose.runtime.MutableState<Boolean>,
                          antes: String?) {
    // The filter is captured before the request so the response can be checked against the filter
    // that is current when it arrives.
    val f = filtro.value
    cargando.value = true
    try {
        var url = "api/movil/historial?n=30"
        // The cursor is URL-encoded. The sport is appended as is; values taken from the route are
        // limited to a-z.
        if (antes != null) url += "&antes=${java.net.URLEncoder.encode(antes, "UTF-8")}"
        if (f != null) url += "&deporte=$f"
        val respuesta = Red.get(url)
        // An early return still runs finally. For example, if the filter moves from none to bici
        // while the request is in flight, the unfiltered page is dropped and the bici load fills
        // the list.
        if (f != filtro.value) return   // cambió el filtro mientras tanto → resultado viejo, fuera
        objs(respuesta, "deportes").takeIf { it.isNotEmpty() }?.let { deportes.value = it }
        // The first page replaces the list only once a response exists.
        if (antes == null) entrenos.clear()
        // Paging can repeat items. An entry whose id is already shown is skipped. Entries with no
        // id never enter vistos and are always added.
        val vistos = entrenos.mapNotNull { s(it, "id") }.toMutableSet()   // no repetir al paginar
        entrenos.addAll(objs(respuesta, "entrenos").filter { s(it, "id")?.let { id -> vistos.add(id) } ?: true })
        // A missing siguiente becomes null and ends paging.
        siguiente.value = s(respuesta, "siguiente")
        fallo.value = null
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        // A failure while cards are shown stays silent so the list remains usable. Only a failure
        // on an empty list surfaces the message.
        if (entrenos.isEmpty()) fallo.value = e.message ?: e.toString()
    } finally {
        // Runs on success, failure and early return, so the footer leaves its spinner state
        // unless the filter has changed and a newer load owns the flags.
        if (f == filtro.value) {
            cargando.value = false
            cargado.value = true
        }
    }
}

// ── Vista pura ────────────────────────────────────────────────────────────
@Composable
fun HistorialContenido(entrenos: List<kotlinx.serialization.json.JsonObject>,
                       deportes: List<kotlinx.serialization.json.JsonObject>,
                       filtro: String?, cambiarFiltro: (String?) -> Unit,
                       cargando: Boolean, cargado: Boolean, fallo: String?,
                       nav: Navegador, cargarMas: () -> Unit = {}, recargar: () -> Unit = {}) {
    // Needed only for the format string of the filtered empty message. The other texts go through
    // trE.
    val en = Idioma.en(LocalContext.current)
    FondoFitXO {
        LazyColumn(modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item { CabeceraEntrenar(trE("Historial", "History"), nav.atras, solemne = true) }

            item { FiltroHistorial(deportes, filtro, cambiarFiltro) }

            // Keying by id keeps each card's identity stable as pages are appended.
            itemsIndexed(entrenos, key = { i, e -> s(e, "id") ?: i }) { i, _ ->
                HistorialItemContent(entrenos, entrenos, cargarMas, en, nav, i)
            }

            // A single footer item with a fixed precedence: loading first, then error (only with
            // no cards), then the empty state (only after a finished load).
            item {
                if (cargando) {
                    // A larger gap is used while the list is empty, so the first-load spinner sits
                    // lower on the blank screen.
                    Box(Modifier
                        .fillMaxWidth()
                        .padding(vertical = if (entrenos.isEmpty()) 60.dp else 16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Tinta.turquesa)
                    }
                } else if (fallo != null && entrenos.isEmpty()) {
                    // A retry calls recargar, which requests the first page again.
                    Column(Modifier
                        .fillMaxWidth()
                        .padding(top = 40.dp, bottom = 0.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(fallo, color = Tinta.grisTexto, fontSize = 13.sp, textAlign = TextAlign.Center)
                        TextButton(onClick = recargar) { Text(trE("Reintentar", "Retry")) }
                    }
                } else if (cargado && entrenos.isEmpty()) {
                    Column(Modifier
                        .fillMaxWidth()
                        .padding(top = 60.dp, start = 20.dp, end = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        // Looks up the active sport for its icon and title. Without a match the
                        // history icon and the raw filter id are used.
                        val dep = filtro?.let { f -> deportes.firstOrNull { s(it, "id") == f } }
                        Icon(if (dep != null) iconoSF(s(dep, "sf")) else Icons.Filled.History, null, Modifier.size(40.dp), tint = Tinta.turquesa)
                        // For example, filter bici with titulo "Bici" yields "Aún no hay entrenos
                        // de bici" in Spanish or "No bici workouts yet" in English.
                        Text(if (filtro != null)
                            (if (en) "No %s workouts yet" else "Aún no hay entrenos de %s")
                                .format((dep?.let { s(it, "titulo") } ?: filtro).lowercase())
                        else trE("Aún no hay entrenos", "No workouts yet"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Text(trE("Cuando entrenes aquí, con el reloj o desde Strava, aparecerán con su mapa o sus músculos.",
                            "When you train here, with your watch or from Strava, your workouts will show up with their map or muscles."),
                            fontSize = 15.sp, color = Tinta.grisTexto, textAlign = TextAlign.Center)
                        // Clearing the filter changes filtro, which triggers a fresh unfiltered
                        // load.
                        if (filtro != null) TextButton(onClick = { cambiarFiltro(null) }) {
                            Text(trE("Quitar el filtro", "Remove filter"))
                        }
                    }
                }
            }
        }
    }
}

// ── Filtro por deporte (menú desplegable; píldora para quitarlo) ──────────

@Composable
private fun FiltroHistorial(deportes: List<kotlinx.serialization.json.JsonObject>,
                            filtro: String?, pick: (String?) -> Unit) {
    // Menu open state is local to this row and resets when the row leaves composition.
    val abierto = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Null when the sports list has not arrived or lacks the filter id. The pill then shows the
    // raw id and iconoSF(null).
    val actual = filtro?.let { f -> deportes.firstOrNull { s(it, "id") == f } }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (filtro != null) {
            // Píldora del deporte activo: toca para quitar el filtro.
            Row(Modifier
                .clip(RoundedCornerShape(50))
                .background(Tinta.turquesa)
                .clickable { pick(null) }
                .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(iconoSF(actual?.let { s(it, "sf") }), null, Modifier.size(15.dp), tint = Color.White)
                Text(actual?.let { s(it, "titulo") } ?: filtro, fontSize = 15.sp, color = Color.White,
                    fontWeight = FontWeight.SemiBold, maxLines = 1)
                Icon(Icons.Filled.Close, trE("Quitar el filtro", "Remove filter"),
                    Modifier.size(13.dp), tint = Color.White)
            }
        }
        // The spacer pushes the filter button to the right edge whether or not the pill is
        // present.
        Spacer(Modifier.weight(1f))
        Box {
            Box(Modifier
                .size(44.dp)
                .clickable { abierto.value = true }, contentAlignment = Alignment.Center) {
                // The circle is filled turquoise while a filter is active and outlined in gray
                // otherwise.
                Box(Modifier.size(24.dp).clip(androidx.compose.foundation.shape.CircleShape)
                    .background(if (filtro != null) Tinta.turquesa else Color.Transparent)
                    .border(1.6.dp, if (filtro != null) Tinta.turquesa else Tinta.gris, androidx.compose.foundation.shape.CircleShape),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Filled.Sort, trE("Filtrar por deporte", "Filter by sport"), Modifier.size(14.dp),
                        tint = if (filtro != null) Color.White else Tinta.gris)
                }
            }
            // The menu anchors to the enclosing Box, so it opens under the button.
            DropdownMenu(expanded = abierto.value, onDismissRequest = { abierto.value = false }) {
                DropdownMenuItem(text = { Text(trE("Todos", "All"), fontWeight = if (filtro == null) FontWeight.Bold else FontWeight.Normal) },
                    onClick = { abierto.value = false; pick(null) })
                for (d in deportes) {
                    // The count label defaults to 0 when n is missing.
                    val n = entero(d, "n") ?: 0
                    // Choosing the sport that is already active does not re-key the load, because
                    // mutableStateOf ignores assignment of an equal value.
                    DropdownMenuItem(text = { Text("${s(d, "titulo")} · $n",
                        fontWeight = if (filtro == s(d, "id")) FontWeight.Bold else FontWeight.Normal) },
                        onClick = { abierto.value = false; pick(s(d, "id")) },
                        leadingIcon = { Icon(iconoSF(s(d, "sf")), null, tint = Tinta.turquesa) })
                }
            }
        }
    }
}

// ── Tarjeta de un entreno ─────────────────────────────────────────────────

@Composable
fun TarjetaEntrenoHistorial(e: kotlinx.serialization.json.JsonObject, tocar: () -> Unit) {
    // Selects the decimal separator for the distance below.
    val en = Idioma.en(LocalContext.current)
    val forma = RoundedCornerShape(24.dp)
    // The shadow comes before the clip so it draws outside the rounded shape. The clip comes
    // before clickable so the ripple stays inside it. The padding comes last so it applies to the
    // content.
    Column(modifier = Modifier
        .fillMaxWidth()
        .shadow(6.dp, forma, ambientColor = Color(0x0A000000), spotColor = Color(0x0A000000))
        .clip(forma)
        .background(Color.White)
        .border(0.8.dp, Color(0x0F000000), forma)
        .clickable(onClick = tocar)
        .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {

        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // An icon sent with the workout wins. Otherwise one is derived from the sport.
            IconoDeporteE(s(e, "icono") ?: iconoDeDeporte(s(e, "deporte")))
            Column(modifier = Modifier.weight(1f)) {
                Text(s(e, "nombre")?.takeIf { it.isNotEmpty() } ?: trE("Entreno", "Workout"),
                    fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Examples: 95 gives "1 h 35 min", 120 gives "2 h", 45 gives "45 min". Zero or a
                // missing value hides the duration.
                val duracion = entero(e, "duracionMin")?.takeIf { it > 0 }?.let { m ->
                    if (m >= 60) {
                        if (m % 60 == 0) "${m / 60} h" else "${m / 60} h ${m % 60} min"
                    } else "$m min"
                }
                // Missing parts are dropped before joining. When both are missing the subtitle is
                // not drawn.
                val sub = listOfNotNull(s(e, "fechaTexto"), duracion).joinToString(" · ")
                if (sub.isNotEmpty()) TextoAjustado(sub, 15f, 0.85f, color = Tinta.grisTexto)
            }
            // Origen del entreno, si lo trae.
            s(e, "origen")?.let { o ->
                Text(o,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFEDEDED))
                        .padding(horizontal = 7.dp, vertical = 3.dp),
                    color = Tinta.grisTexto, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color(0xFFC7C7CC))
        }

        // Keeps inner arrays that still have at least two numbers after non-numbers are dropped,
        // so [lat, "x", lon] becomes [lat, lon]. Index 0 is read as latitude and index 1 as
        // longitude.
        val puntos = (e["puntos"] as? JsonArray)
            ?.mapNotNull { (it as? JsonArray)
                ?.mapNotNull { v -> (v as? JsonPrimitive)?.doubleOrNull }
                ?.takeIf { pt -> pt.size >= 2 } }
            ?: emptyList()
        // A photo entry may be a plain URL string or an object with a url field.
        val primera = a(e, "fotos").firstOrNull()
        val foto = (primera as? JsonPrimitive)?.content ?: (primera as? JsonObject)?.let { s(it, "url") }
        when {
            // Ruta (si hay GPS), dibujo de músculos o primera foto.
            puntos.size > 1 -> RutaDibujada(puntos, colorDeporte(s(e, "deporte")),
                Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(16.dp)))
            // The muscle image is used only when there is no route. Fit keeps the whole figure
            // visible on its light background.
            s(e, "musculos") != null -> FotoEntrenar(s(e, "musculos")!!,
                Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFFF7F7F7)),
                ContentScale.Fit)
            foto != null -> FotoEntrenar(foto,
                Modifier.fillMaxWidth().height(210.dp).clip(RoundedCornerShape(16.dp)))
        }

        // A summary line sent with the workout replaces the composed one.
        val linea = s(e, "linea") ?: run {
            // Distances under 0.01 km are hidden. Locale.US fixes a dot that Spanish swaps for a
            // comma, so 5.236 becomes "5.24 km" or "5,24 km".
            val dist = d(e, "distanciaKm")?.takeIf { it >= 0.01 }
                ?.let { String.format(java.util.Locale.US, "%.2f km", it).let { s -> if (en) s else s.replace('.', ',') } }
            val kcal = entero(e, "kcal")?.takeIf { it > 0 }?.let { "$it kcal" }
            listOfNotNull(dist, s(e, "ritmo"), kcal).joinToString(" · ")
        }
        // A workout with no distance, pace or kcal gets no summary line.
        if (linea.isNotEmpty()) {
            Text(linea, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        s(e, "pistas")?.let { Text(it, fontSize = 15.sp, color = Tinta.grisTexto,
            maxLines = 2, overflow = TextOverflow.Ellipsis) }
    }
}

/**
 * Maps sport ids to symbol names for the card icon. Unknown or null sports get the dumbbell.
 */
private fun iconoDeDeporte(d: String?) = when (d) {
    "correr" -> "figure.run"
    "bici" -> "figure.outdoor.cycle"
    "andar" -> "figure.walk"
    "pilates" -> "figure.pilates"
    "yoga" -> "figure.yoga"
    "esqui" -> "figure.skiing.downhill"
    else -> "dumbbell.fill"
}

/**
 * Unlisted or null sports get the orange color.
 */
private fun colorDeporte(d: String?) = when (d) {
    "bici" -> Color(0xFF007AFF)
    "andar" -> Color(0xFF33B359)
    else -> Color(0xFFFC4C02)
}

/** Ruta de GPS dibujada sobre gris claro, sin mapa. Una línea del color del
 *  deporte, inicio → fin, escalada al lienzo. */
@Composable
private fun RutaDibujada(puntos: List<List<Double>>, color: Color, modifier: Modifier) {
    // Assumes at least one point. The card calls this only with two or more.
    androidx.compose.foundation.Canvas(modifier.background(Color(0xFFF0F0F0))) {
        val lat0 = puntos[0][0]
        // Longitude is scaled by the cosine of the first latitude, so east-west and north-south
        // distances keep similar proportions near the route.
        val cos = Math.cos(lat0 * Math.PI / 180)
        val xs = puntos.map { it[1] * cos }
        val ys = puntos.map { it[0] }
        val minX = xs.min(); val maxX = xs.max(); val minY = ys.min(); val maxY = ys.max()
        val margen = 16.dp.toPx()
        // The 1e-9 floor avoids dividing by zero when every point shares an x, as on a due-north
        // path, or shares a y.
        val rango = maxOf(maxX - minX, 1e-9)
        val rangoY = maxOf(maxY - minY, 1e-9)
        // One scale serves both axes, so the shape is not stretched; the tighter axis decides. For
        // example, an inner area of 300×200 px with ranges 0.01 and 0.005 gives min(30000, 40000)
        // = 30000.
        val escala = minOf((size.width - 2 * margen) / rango, (size.height - 2 * margen) / rangoY)
        // The offsets center the scaled route, so the slack goes to the looser axis.
        val ox = (size.width - rango * escala) / 2
        val oy = (size.height - rangoY * escala) / 2
        // y is flipped because screen y grows downward.
        fun punto(i: Int) = androidx.compose.ui.geometry.Offset(
            (ox + (xs[i] - minX) * escala).toFloat(),
            (oy + (maxY - ys[i]) * escala).toFloat())   // norte arriba
        val camino = androidx.compose.ui.graphics.Path().apply {
            moveTo(punto(0).x, punto(0).y)
            for (i in 1 until puntos.size) lineTo(punto(i).x, punto(i).y)
        }
        drawPath(camino, color, style = androidx.compose.ui.graphics.drawscope.Stroke(
            width = 4.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round,
            join = androidx.compose.ui.graphics.StrokeJoin.Round))
        // Green marks the start and red the end. The end is drawn last, so it covers the start on
        // a loop.
        drawCircle(Color(0xFF34C759), 6.dp.toPx(), punto(0))
        drawCircle(Color.Red, 6.dp.toPx(), punto(puntos.size - 1))
    }
}

/**
 * Formats an ISO instant as a standalone month name and year in the device's time zone. Any parse
 * or format error yields an empty string.
 */
internal fun mesDe(iso: String?, en: Boolean): String = try {
    val f = java.time.Instant.parse(iso).atZone(java.time.ZoneId.systemDefault())
    val txt = f.format(java.time.format.DateTimeFormatter.ofPattern(
        "LLLL yyyy", if (en) java.util.Locale.UK else java.util.Locale("es", "ES")))
    // Spanish standalone month names are lowercase, so the first letter is capitalized. The empty
    // check avoids an out-of-range substring.
    if (txt.isEmpty()) txt else txt.substring(0, 1).uppercase() + txt.substring(1)
} catch (e: Throwable) { "" }
