/*
 * Shows the GPS outings screens: `CorrerHistorial` draws the history of one sport, and
 * `CorrerTiempos` draws the personal times page. `CorrerHistorial` fetches a JSON object for the
 * given `tipo` through `Red.get`, unless a `prueba` object is passed, in which case no request is
 * made. From that object it draws a map of every outing with a route, the 12-week summary card and
 * one tappable row per outing. A single `seleccionada` id links the rows and the map: it
 * highlights a row's border, thickens that route, dims the others and frames the map on it. Both
 * screens follow the same cycle of spinner, then content or an error view, and each retry
 * increments `intento`, which relaunches the load effect.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Pestaña de salidas GPS: historial del deporte activo con el mapa de sus rutas,
// el resumen de carrera de las últimas 12 semanas y los tiempos personales.

/** Historial completo del deporte activo. */
@Composable
fun CorrerHistorial(tipo: String, abrir: (String) -> Unit, prueba: JsonObject? = null) {
    // `datos` and `fallo` are keyed on `tipo`, so switching sport resets them to `prueba` and null
    // and shows the spinner until the new fetch ends. `intento` is not keyed on `tipo`.
    var datos by remember(tipo) { mutableStateOf(prueba) }
    var fallo by remember(tipo) { mutableStateOf<String?>(null) }
    var intento by remember { mutableIntStateOf(0) }
    // Runs again whenever `tipo` changes or a retry bumps `intento`. A failure keeps the exception
    // message, or its `toString` when the message is null, and leaves `datos` as it was.
    LaunchedEffect(tipo, intento) {
        if (prueba != null) return@LaunchedEffect
        try {
            datos = Red.get("api/movil/gps?historial=1&tipo=$tipo")
            fallo = null
        } catch (e: Exception) {
            fallo = e.message ?: e.toString()
        }
    }
    val en = Idioma.en(LocalContext.current)
    val color = colorDeporteGps(tipo)
    // The selected outing id is not keyed on `tipo`, so it survives a change of sport.
    var seleccionada by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp)
            .padding(bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Local copy so the delegated state can be smart-cast to non-null inside this branch.
        val d = datos
        if (d != null) {
            val salidas = d.objs("salidas")
            // Solo las salidas con al menos dos puntos tienen trazado en el mapa.
            val conRuta =
                salidas.map { it to puntosDeJson(it["puntos"]) }
                    .filter { (_, pts) -> pts.size > 1 }

            // With no outing of two or more points, the map is omitted entirely.
            if (conRuta.isNotEmpty()) {
                // Null when nothing is selected or when the selected outing has no drawable route.
                val elegida = conRuta.firstOrNull { it.first.s("id") == seleccionada }
                // While an outing is selected, its line is 6 wide at 0.9 opacity and the rest are
                // 4 wide at 0.25. The map frames only the selected route's points, or else all
                // points of all routes together. `clave` changes with every selection, and is
                // "todas" when there is none.
                MapaGps(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(280.dp)
                        .clip(RoundedCornerShape(22.dp)),
                    lineas = conRuta.map { (s, pts) ->
                        LineaMapa(
                            puntos = pts,
                            color = color,
                            ancho = if (s.s("id") == seleccionada) 6f else 4f,
                            opacidad = if (seleccionada == null || s.s("id") == seleccionada) 0.9f else 0.25f,
                        )
                    },
                    encuadre = elegida?.second ?: conRuta.flatMap { it.second },
                    clave = seleccionada ?: "todas",
                    margenInferior = 0,
                )
            }

            // The summary card appears only when the response has a `carrera` object.
            d.o("carrera")?.let { CarreraGps(it, color, en) }

            // With no outings, this message replaces the rows, because the loop below then draws
            // nothing.
            if (salidas.isEmpty()) {
                Text(
                    if (en) "No outings yet. Hit record and they'll show up here with their route."
                    else "Aún no hay salidas. Dale a grabar y aparecerán aquí con su ruta.",
                    color = Tinta.grisTexto,
                    fontSize = 15.sp,
                )
            }
            // Every outing gets a row, including those without a route; those just lack the map
            // icon.
            for (s in salidas) {
                FilaSalidaGps(
                    salida = s,
                    tipo = tipo,
                    color = color,
                    seleccionada = s.s("id") == seleccionada,
                    en = en,
                ) {
                    // A row without an id ignores taps. Tapping a different row moves the
                    // selection there instead of opening anything.
                    val gid = s.s("id") ?: return@FilaSalidaGps
                    // Dos toques: el primero encuadra la salida en el mapa,
                    // el segundo abre la sesión.
                    if (seleccionada == gid) abrir("/entrenar/sesion/$gid") else seleccionada = gid
                }
            }
        } else if (fallo != null) {
            // `fallo` is not cleared before a retry, so this error view stays visible during the
            // new request until it succeeds.
            FalloGps(fallo ?: "") { intento++ }
        } else {
            Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Tinta.turquesa)
            }
        }
    }
}

/** Un dato de una salida o de la carrera: grande arriba, etiqueta abajo. */
@Composable
private fun RowScope.DatoGps(valor: String, etiqueta: String) {
    // Each datum takes an equal share of the row, so three or four columns split the width evenly.
    Column(Modifier.weight(1f)) {
        TextoAjustado(
            texto = valor,
            tamano = 20f,
            tamanoMinimo = 0.7f,
            color = Tinta.negro,
            weight = FontWeight.Bold,
        )
        // The label is cut to one line with an ellipsis, so every column keeps the same height.
        Text(
            etiqueta,
            color = Tinta.grisTexto,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Draws one outing as a card with the date, a map icon when a route exists and its figures. The
 * border takes the sport colour while the card is selected, and a tap anywhere on the card calls
 * `accion`.
 */
@Composable
private fun FilaSalidaGps(
    salida: JsonObject,
    tipo: String,
    color: Color,
    seleccionada: Boolean,
    en: Boolean,
    accion: () -> Unit,
) {
    // Labels follow the miles setting read from `GpsGrabadora.millas`. The numbers themselves come
    // preformatted from the server.
    val millas = GpsGrabadora.millas(LocalContext.current)
    val medida = UnidadesGps(millas)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Tinta.tarjeta)
            .border(2.dp, if (seleccionada) color else Color.Transparent, RoundedCornerShape(18.dp))
            .clickable { accion() }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Capitalises only the first character, for example "lunes 3" becomes "Lunes 3". A
            // missing date gives an empty title.
            val fecha = (salida.s("fecha") ?: "").replaceFirstChar { it.uppercase() }
            Text(fecha, Modifier.weight(1f), color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Uses the same more-than-one-point test as the map filter, so the icon marks exactly
            // the outings drawn on the map.
            if (puntosDeJson(salida["puntos"]).size > 1) {
                Icon(Icons.Filled.Map, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
            }
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFC7C7CC),
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            DatoGps(salida.s("km") ?: "", medida.etiquetaDistancia)
            DatoGps(salida.s("tiempo") ?: "", if (en) "time" else "tiempo")
            // The unit suffix is stripped because the label already carries it, for example "5:30
            // /km" becomes "5:30". For `bici` the label reads speed and adds no pace unit.
            DatoGps(
                (salida.s("ritmo") ?: "").replace(" /km", "").replace(" /mi", ""),
                if (tipo == "bici") (if (en) "speed" else "velocidad") else ((if (en) "pace " else "ritmo ") + medida.etiquetaRitmo),
            )
            // The kcal column appears only when `entero` yields a number; otherwise the row has
            // three columns.
            entero(salida, "kcal")?.let { DatoGps(it.toString(), "kcal") }
        }
    }
}

/** Carrera de las últimas 12 semanas: resumen y barras por semana. */
@Composable
private fun CarreraGps(carrera: JsonObject, color: Color, en: Boolean) {
    // Reads the same miles setting as the rows, so the summary and the rows use the same unit
    // labels.
    val millas = GpsGrabadora.millas(LocalContext.current)
    val medida = UnidadesGps(millas)
    val semanas = carrera.objs("semanas")
    // Weeks without `km` count as 0. An empty week list gives 0.0, which hides the bars.
    val maxSem = semanas.maxOfOrNull { it.d("km") ?: 0.0 } ?: 0.0
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Tinta.tarjeta)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            if (en) "\uD83C\uDFC3 Last 12 weeks" else "\uD83C\uDFC3 Últimas 12 semanas",
            color = Tinta.negro,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(verticalAlignment = Alignment.Top) {
            DatoGps(carrera.s("km") ?: "", medida.etiquetaDistancia)
            // A missing count shows 0. Only exactly 1 uses the singular label.
            val nSes = entero(carrera, "sesiones") ?: 0
            DatoGps(
                nSes.toString(),
                if (nSes == 1) (if (en) "run" else "carrera") else (if (en) "runs" else "carreras"),
            )
            DatoGps(carrera.s("ritmo") ?: "", (if (en) "pace " else "ritmo ") + medida.etiquetaRitmo)
            // The running time column is added only when the server sends it.
            carrera.s("tiempo")?.let { DatoGps(it, if (en) "running" else "corriendo") }
        }
        // Bars are drawn only if some week is above zero, which also keeps the division below from
        // dividing by zero.
        if (maxSem > 0) {
            Row(
                Modifier.fillMaxWidth().height(90.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                for (s in semanas) {
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            s.s("texto") ?: "",
                            color = Tinta.grisTexto,
                            fontSize = 9.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.height(13.dp),
                        )
                        // Bar height is km / max × 56 dp, with a floor of 2 dp. With a 20 km
                        // maximum, a 5 km week gets 14 dp and an empty week still shows a 2 dp
                        // stub. Label heights of 13 and 12 dp, two 2 dp gaps and 56 dp add up to
                        // 85 dp, within the 90 dp row.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height((((s.d("km") ?: 0.0) / maxSem) * 56).coerceAtLeast(2.0).dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(color),
                        )
                        TextoAjustado(
                            s.s("etiqueta") ?: "",
                            tamano = 8f,
                            tamanoMinimo = 0.7f,
                            modifier = Modifier.height(12.dp),
                            color = Tinta.grisTexto,
                        )
                    }
                }
            }
        }
        // Each array element prints its content if it is a primitive; any other element prints as
        // an empty line.
        for (n in carrera.a("notas")) {
            Text((n as? JsonPrimitive)?.content ?: "", color = Tinta.grisTexto, fontSize = 12.sp)
        }
    }
}

/** Tiempos personales, pintados con la página de la pestaña Progreso. */
@Composable
fun CorrerTiempos(abrir: (String) -> Unit, salir: () -> Unit, prueba: JsonObject? = null) {
    // Starts from the `pagina` inside `prueba`, so a preview renders without a network call.
    var pagina by remember { mutableStateOf<JsonObject?>(prueba?.o("pagina")) }
    var fallo by remember { mutableStateOf(false) }
    var intento by remember { mutableIntStateOf(0) }
    // El fallo solo se pinta si aún no hay página que mostrar.
    LaunchedEffect(intento) {
        if (prueba != null) return@LaunchedEffect
        try {
            // A response without `pagina` keeps the page already shown. `fallo` becomes true only
            // when nothing is shown yet.
            val nueva = Red.get("api/movil/gps?tiempos=1").o("pagina")
            if (nueva != null) {
                pagina = nueva
                fallo = false
            } else if (pagina == null) {
                fallo = true
            }
        } catch (e: Exception) {
            // Exceptions are caught and treated like a missing page: the error view appears only
            // if no page was loaded before.
            if (pagina == null) fallo = true
        }
    }
    val en = Idioma.en(LocalContext.current)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp)
            .padding(bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        val p = pagina
        if (p != null) {
            // The page renders with `alGrabar` set to null and an empty `deshacer`. Links to other
            // routes go through the caller's `abrir` unchanged.
            PaginaProgresoPA(
                pagina = p,
                alGrabar = null,
                // Las rutas de GPS vuelven a «Salidas» en vez de abrirse.
                abrir = { ruta -> if (ruta.startsWith("/entrenar/gps/")) salir() else abrir(ruta) },
                en = en,
                deshacer = {},
            )
        } else if (fallo) {
            // Shows a fixed message rather than the exception text, unlike the history screen.
            // Retrying bumps `intento` and relaunches the effect.
            FalloGps(if (en) "Couldn't load your times." else "No se han podido cargar tus tiempos.") { intento++ }
        } else {
            Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Tinta.turquesa)
            }
        }
        // Adds 4 dp on top of the 11 dp column spacing after the content, above the 120 dp bottom
        // padding.
        Spacer(Modifier.height(4.dp))
    }
}
