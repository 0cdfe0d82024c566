/*
 * Loads the health tab's page list and the watch box (s2) from the server and renders them. Both
 * are seeded from the SaludCofre cache, so the screen can draw before the network answers.
 * PestanaSalud owns the state and a suspend loader. SaludPortada runs that loader on
 * pull-to-refresh, while its retry button bumps a counter that restarts the load effect.
 * SaludPaginas resolves the chosen page from SaludEstado.elegida, and SaludPagina builds it from
 * JSON fields: one header picked by priority, then cards in a fixed order. The remaining functions
 * are shared cards, pills, buttons and route parsing.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Pestaña Salud: carga la lista de páginas y el recuadro del reloj (s2),
 * guardando ambos en caché, y pinta la portada.
 */
@Composable
fun PestanaSalud(nav: Navegador) {
    val ctx = LocalContext.current
    // Arranca con lo guardado en caché.
    val paginas = remember { mutableStateOf(SaludCofre.leer(ctx, "salud-paginas")?.let { objs(it, "paginas") }) }
    // s2 starts from the cached watch box, or null when nothing is cached, and is loaded and
    // cached separately from the page list.
    val s2 = remember { mutableStateOf(SaludCofre.leer(ctx, "salud-s2")) }
    val error = remember { mutableStateOf<String?>(null) }
    // Retry counter: bumping it changes the LaunchedEffect key below, which cancels any running
    // load and starts a new one.
    val ciclo = remember { mutableStateOf(0) }
    // This call sits directly in the composable body, outside remember or any effect, so it runs
    // on every recomposition.
    SaludEstado.iniciar(ctx)
    // The loader is remembered per context, so one lambda is shared by the LaunchedEffect and by
    // pull-to-refresh in SaludPortada.
    val cargar = remember(ctx) {
        suspend {
            try {
                val raiz = Red.get("api/movil/pantalla-salud-paginas")
                // On success the list is replaced and the error cleared before the raw root is
                // cached, so the cache only ever receives a response that was fetched without
                // throwing.
                paginas.value = objs(raiz, "paginas")
                error.value = null
                SaludCofre.guardar(ctx, "salud-paginas", raiz)
            } catch (e: Exception) {
                // An error is shown only when there is no list at all. With cached or previously
                // loaded pages, the old list stays and the failure goes unreported. A message-less
                // exception falls back to a localized text.
                if (paginas.value == null) error.value =
                    e.message ?: if (Idioma.en(ctx)) "Couldn't load." else "No se ha podido cargar."
            }
            // El recuadro del reloj (s2) va aparte: si falla no afecta a la
            // lista de páginas.
            runCatching { Red.get("api/movil/pantalla-salud") }.getOrNull()?.let {
                // Only a successful watch fetch overwrites s2 and its cache. A failure keeps the
                // previous box, whether it came from the cache or an earlier load.
                s2.value = it
                SaludCofre.guardar(ctx, "salud-s2", it)
            }
            // The trailing Unit makes the lambda a suspend () -> Unit, the type SaludPortada takes
            // for recargar.
            Unit
        }
    }
    // Runs on first composition with key 0 and again each time ciclo changes.
    LaunchedEffect(ciclo.value) { cargar() }
    // Retry increments ciclo instead of calling cargar, so the reload runs in the LaunchedEffect
    // rather than in a separate coroutine.
    SaludPortada(paginas.value, s2.value, error.value, nav, cargar) { ciclo.value++ }
}

/** Portada sobre fondo blanco con pull-to-refresh: páginas, aviso de vacío,
 *  error con reintento o indicador de carga. */
@Composable
fun SaludPortada(
    paginas: List<JsonObject>?,
    s2: JsonObject?,
    error: String?,
    nav: Navegador,
    recargar: suspend () -> Unit = {},
    reintentar: () -> Unit = {},
) {
    // Pull-to-refresh loads are launched in this composition-bound scope and are cancelled if the
    // portada leaves composition.
    val ambito = androidx.compose.runtime.rememberCoroutineScope()
    // True only during a pull-to-refresh. The initial load and retries never set it, so they show
    // no refresh indicator.
    val refrescando = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.White), contentAlignment = Alignment.TopStart) {
        PullToRefreshBox(
            isRefreshing = refrescando.value,
            onRefresh = { ambito.launch { refrescando.value = true; try { recargar() } finally { refrescando.value = false } } },
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(bottom = 110.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                CabeceraPestana(nav)
                Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Case order matters. A non-empty list wins over any error, so a cached list
                    // hides a later failure. An empty but loaded list shows the notice. A null
                    // list with an error shows retry. A null list without an error means the first
                    // load is still running, so the spinner shows.
                    if (paginas != null && paginas.isNotEmpty())
                        SaludPaginas(paginas, s2, nav.abrir, recargar)
                    else if (paginas != null)
                        Text(trS("Aún no hay datos de salud. Conecta tu reloj o la báscula en Ajustes."), color = Tinta.grisTexto, fontSize = 15.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 40.dp))
                    else if (error != null)
                        Column(Modifier.fillMaxWidth().padding(top = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(error, color = Tinta.grisTexto, fontSize = 13.sp, textAlign = TextAlign.Center)
                            // This button calls reintentar, which restarts the effect in
                            // PestanaSalud, not recargar.
                            androidx.compose.material3.TextButton(onClick = reintentar) { Text(trS("Reintentar")) }
                        }
                    else
                        Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Tinta.turquesa) }
                }
            }
        }
    }
}

/** Fila de píldoras con las páginas (desplaza hasta la elegida) y, debajo,
 *  la página elegida. */
@Composable
fun SaludPaginas(ps: List<JsonObject>, s2: JsonObject?, abrir: (String) -> Unit, recargar: suspend () -> Unit) {
    val ctx = LocalContext.current
    // Reading the shared selection's value here makes this recompose when another screen, such as
    // SaludIrAPagina, changes it.
    val sel = SaludEstado.elegida.value
    // An unknown or unset id falls back to the first page. ps[0] is reachable only because
    // SaludPortada calls this with a non-empty list.
    val p = ps.firstOrNull { s(it, "id") == sel } ?: ps[0]
    val idx = ps.indexOf(p)
    val ps_ = androidx.compose.foundation.lazy.rememberLazyListState()
    val density = androidx.compose.ui.platform.LocalDensity.current
    // The offset is converted to pixels once per composition. For example, at density 2.0, off is
    // 220 px.
    val off = with(density) { 110.dp.roundToPx() }
    androidx.compose.runtime.LaunchedEffect(idx) {
        // For the first two pages the row scrolls back to its start. From index 2 on, the chosen
        // pill is placed off pixels in from the start, so earlier pills stay partly in view. The
        // effect reruns only when idx changes.
        if (idx > 1) ps_.animateScrollToItem(idx, -off) else ps_.animateScrollToItem(0)
    }
    Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
        androidx.compose.foundation.lazy.LazyRow(
            state = ps_,
            contentPadding = PaddingValues(horizontal = 3.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { saludPaginasItems(ps, p, ctx) }
        Column(Modifier.padding(horizontal = 2.5.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) { SaludPagina(p, s2, abrir, recargar) }
    }
}

/** Contenido de una página. */
@Composable
fun SaludPagina(p: JsonObject, s2: JsonObject?, abrir: (String) -> Unit, recargar: suspend () -> Unit) {
    // en selects English number and date formatting for the chart labels below.
    val en = Idioma.en(LocalContext.current)
    // A missing id becomes an empty string, so none of the id-specific branches below match.
    val sf = s(p, "id") ?: ""
    val c = colorSalud(s(p, "color"))
    val hero = o(p, "hero")
    // Cabeceras propias (VO2máx, medidor, sueño, bienestar, actividad) en
    // lugar del hero genérico.
    val bienestar = o(p, "bienestar")
    // resumen is looked up only inside bienestar, and it decides between the battery header and
    // the vitality ring.
    val resumen = bienestar?.let { o(it, "resumen") }
    val medidor = o(p, "medidor")
    val anillos = o(p, "anillos")
    val vo2f = o(p, "vo2Fuentes")

    // Only the first matching branch draws a header. vo2Fuentes beats medidor, which beats the
    // sleep, wellbeing and activity headers. The generic hero is the fallback, and without a hero
    // no header is drawn.
    when {
        vo2f != null -> SaludCabeceraVo2Fuentes(vo2f)
        medidor != null -> SaludMedidor(medidor)
        sf == "sueno" && hero != null -> SaludCabeceraSueno(hero)
        // Bienestar con resumen: batería.
        sf == "bienestar" && resumen != null && hero != null -> {
            val radar = bienestar?.let { o(it, "radar") }
            // toInt truncates toward zero, so a radar score of 72.9 shows as 72.
            val score = radar?.let { d(it, "score") }?.toInt()
            SaludBateria(
                score,
                if (score != null) "Tu energía de hoy"
                else mayusculaInicial(s(hero, "etiqueta") ?: ""),
            )
        }
        sf == "bienestar" && hero != null -> {
            // Sin resumen: aro de vitalidad con la puntuación del radar o,
            // si falta, el valor del hero.
            val score = bienestar?.let { o(it, "radar") }?.let { d(it, "score") }?.toInt()
                ?: s(hero, "valor")?.toIntOrNull()
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The ring fraction is clamped while the shown number is not. A score of 130 fills
                // the ring at 1.0, and -5 gives 0.0.
                SaludAroSueno(score?.toString() ?: "—", if (score == null) "vitalidad" else "", score?.let { (it.coerceIn(0, 100)) / 100.0 }, tono = TonosAro.bienestar)
                Text(mayusculaInicial(s(hero, "etiqueta") ?: ""), color = TonoSalud.pizarra, fontSize = 14.5.sp)
            }
        }
        sf == "actividad" && anillos != null -> SaludAnillosActividad(anillos, abrir)
        // The icon comes from the page's own "sf" field, not from its id held in the local sf.
        hero != null -> SaludHero(s(p, "sf"), c, s(hero, "valor") ?: "", s(hero, "unidad"), s(hero, "etiqueta"), s(hero, "imagen"))
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // Titular y texto en la misma tarjeta.
        val titular = s(p, "titular") ?: ""
        val texto = s(p, "texto") ?: ""
        // The card is skipped only when both the headline and the text are empty.
        if (titular.isNotEmpty() || texto.isNotEmpty()) SaludTarjetaTitular(titular, texto)
        // VO2máx: tarjeta de fuentes.
        if (vo2f != null) SaludTarjetaFuentesVo2(vo2f)
        // La meta sale del bloque vo2Fuentes o, si no lo trae, de la página.
        val meta = (vo2f?.let { o(it, "meta") } ?: o(p, "meta"))
        if (meta != null) {
            val rutaMeta = s(meta, "ruta")
            // When the goal has no ruta, inicio is null and both goal cards get no tap action.
            val inicio = rutaMeta?.let { ruta -> { abrir(ruta) } }
            SaludObjetivoAhora(meta, inicio)
            SaludObjetivoDiana(meta, inicio)
        }
        val serie = objs(p, "serie")
        // A chart needs at least two samples, so one sample or none skips the whole chart block.
        if (serie.size > 1) {
            // Con serieObjetivo: gráfica con objetivo; si no, gráfica simple.
            val serieObj = o(p, "serieObjetivo")
            // The seriePeriodos flag turns the goal chart's line near-black at 78% opacity and is
            // also passed into the chart itself.
            val meses = b(p, "seriePeriodos")
            if (serieObj != null) SaludTarjetaLimpia {
                SaludGraficaObjetivo(
                    serie,
                    serieObj,
                    if (meses) Tinta.negro.copy(alpha = 0.78f) else c,
                    s(p, "serieTitulo"),
                    s(p, "serieEtiqueta"),
                    s(p, "serieNota"),
                    meses,
                    pruebasGraficaVo2(vo2f),
                    vo2f?.let { s(it, "leyendaReloj") },
                    vo2f?.let { s(it, "leyendaPruebas") },
                )
            } else {
            // Any sample for which d returns null counts as 0.0, which can pull the range minimum
            // down to zero.
            val vals = serie.map { d(it, "v") ?: 0.0 }
            // Rango min–max con su unidad.
            val rango = "${cifraSalud(vals.min(), en)}–${cifraSalud(vals.max(), en)} ${s(p, "serieUnidad") ?: ""}".trim()
            val serieMeses = b(p, "serieMeses")
            // A missing or unparseable timestamp gives an empty label. serieMeses picks month
            // labels over day labels.
            val fmt = fun(f: String?): String = SaludFechas.fecha(f)?.let { if (serieMeses) SaludFechas.mes(it, en) else SaludFechas.dia(it, en) } ?: ""
            // Fechas de la primera y la última muestra.
            SaludTarjetaGrafica(vals, c, rango, s(p, "serieEtiqueta"), fmt(s(serie.first(), "t")), fmt(s(serie.last(), "t")), if (sf == "sueno") TonosAro.sueno.hecho else null)
            }
        }
        val barras = objs(p, "barras")
        // The daily columns are drawn only when the barras list is non-empty. The monthly block
        // below follows the same rule for its own bars.
        if (barras.isNotEmpty()) SaludColumnas(titulo = s(p, "barrasEtiqueta"), valor = s(p, "barrasMedia"), datos = barras, color = c, objetivo = o(p, "barrasObjetivo"), unidad = s(p, "barrasUnidad"))
        // Columnas mensuales, en su propio bloque.
        o(p, "barrasMeses")?.let { bm ->
            val bbars = objs(bm, "barras"); if (bbars.isNotEmpty()) SaludColumnas(titulo = s(bm, "etiqueta"), valor = s(bm, "media"), datos = bbars, color = c, objetivo = o(bm, "objetivo"), unidad = s(bm, "unidad"))
        }
        val cifras = objs(p, "cifras")
        // Only sleep figures get a phase accent. Every other page passes an accent of null, so no
        // color dot is drawn.
        if (cifras.isNotEmpty()) SaludRejillaCifras(cifras, { f -> if (sf == "sueno") acentoFase(s(f, "fase")) else null }, abrir)
        // Botón para apuntar una prueba de VO2máx, si trae ruta.
        val anadir = vo2f?.let { o(it, "anadir") }
        val rutaAnadir = anadir?.let { s(it, "ruta") }
        // The add-test button needs both the anadir block and its ruta.
        if (anadir != null && rutaAnadir != null)
            SaludBotonApuntarPruebaVo2(anadir) { abrir(rutaAnadir) }
        s(p, "ruta")?.let { r ->
            val texto = s(p, "rutaTexto") ?: trS("Ver más")
            val iconoRuta = s(p, "rutaSf")
            // Correr: botón de empezar; con icono o sin él: tarjeta de enlace.
            if (r.startsWith("/entrenar/gps/correr")) {
                val empezar = s(p, "rutaTexto") ?: trS("Empezar a correr")
                SaludBotonEmpezar(empezar, c) { abrir(r) }
            } else if (iconoRuta != null) SaludTarjetaEnlaceIcono(texto, c, iconoRuta) { abrir(r) }
            else SaludTarjetaEnlace(texto, c) { abrir(r) }
        }
        for (e in objs(p, "enlaces")) {
            // Links without a ruta are skipped. A missing texto still draws a card with an empty
            // label.
            val ruta = s(e, "ruta") ?: continue
            val eTexto = s(e, "texto") ?: ""
            // Gym: botón de empezar con mancuerna; el resto, tarjeta normal.
            if (ruta.startsWith("/entrenar/gym"))
                // Gym routes get the filled button with a dumbbell icon.
                SaludBotonEmpezar(eTexto, c, "dumbbell.fill") { abrir(ruta) }
            else SaludTarjetaEnlace(eTexto, c) { abrir(ruta) }
        }

        // Bienestar pinta su contenido de vitalidad; el resto, las tarjetas
        // del pie cuando hay recuadro del reloj.
        if (sf == "bienestar" && bienestar != null) SaludVitalidadContenido(bienestar, abrir, recargar)
        else {
        // Footer cards need the watch box, so without s2 nothing is drawn here.
        if (s2 != null) SaludTarjetasPie(sf, s2, abrir)
        }
        // Por años, al final.
        o(p, "porAnio")?.let { SaludPorAnio(it, c) }
    }
}

/** Color de acento de cada fase del sueño. */
private fun acentoFase(f: String?): String? = when (f) {
    "ligero" -> "#3FBFCF"
    "profundo" -> "#2F6FF0"
    "rem" -> "#4BAEEF"
    "despierto" -> "#9AA0C4"
    else -> null
}

/** Ruta `/salud/radar` o `/salud?pagina=<id>` → id de la página a entrar, o null si no es salud. */
fun paginaDeRutaSalud(ruta: String): String? {
    // Query and fragment are stripped first. For example, "/salud/radar?x=1" maps to "bienestar".
    val base = ruta.substringBefore("?").substringBefore("#")
    if (base == "/salud/radar") return "bienestar"
    if (base != "/salud") return null
    // Without a "?" the query is empty, splitting it yields a single empty item, and the function
    // returns null.
    val q = ruta.substringAfter("?", "").substringBefore("#")
    // The first pagina= parameter wins. For example, "/salud?a=1&pagina=sueno#top" yields "sueno".
    val p = q.split("&").firstOrNull { it.startsWith("pagina=") }?.removePrefix("pagina=") ?: return null
    // Empty values and any value with a non-letter or non-digit character, such as "sueno-2" or a
    // percent-encoded one, give null. isLetterOrDigit also accepts non-ASCII letters such as "ñ".
    return p.takeIf { it.isNotEmpty() && it.all { ch -> ch.isLetterOrDigit() } }
}

/** Elige la página `id` y abre `/salud`. */
@Composable
fun SaludIrAPagina(id: String, nav: Navegador) {
    val ctx = LocalContext.current
    // Keyed on id, so this runs once per id. The choice is stored before navigating, so the opened
    // /salud screen reads it.
    androidx.compose.runtime.LaunchedEffect(id) {
        SaludEstado.elegir(ctx, id)
        nav.abrir("/salud")
    }
}

/** Pastilla de una página: icono y título, con el chip como segundo texto. */
@Composable
fun SaludPastilla(sf: String?, color: Color, titulo: String, chip: String, elegida: Boolean, bienestar: Boolean, onClick: () -> Unit) {
    // The 50 here is a percentage, which gives fully rounded pill ends at any height.
    val forma = RoundedCornerShape(50)
    Row(
        Modifier.clip(forma).background(if (elegida) color.copy(alpha = 0.13f) else Color.White)
            .border(1.dp, if (elegida) color else TonoSalud.borde, forma)
            .clickable(onClick = onClick).padding(horizontal = 13.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(iconoSalud(sf), null, Modifier.size(16.dp), tint = color)
        // The selected pill uses a semibold title, and maxLines keeps each pill to one line.
        Text(titulo, color = TonoSalud.tinta, fontSize = 14.sp, fontWeight = if (elegida) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
        // Bienestar va sin chip.
        if (!bienestar && chip.isNotEmpty()) Text(chip, color = TonoSalud.gris, fontSize = 12.sp, maxLines = 1)
    }
}

/** Tarjeta base de Salud: blanca, redondeada y con un borde tenue. */
@Composable
fun SaludTarjetaLimpia(
    padding: Dp = 16.dp,
    spacing: Dp = 12.dp,
    horizontalPadding: Dp = padding,
    verticalPadding: Dp = padding,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val forma = RoundedCornerShape(22.dp)
    // clip comes before background and border so both follow the rounded shape. clickable is added
    // only when onClick is given, after clip so its ripple is clipped. Padding is applied last so
    // the padded area is also tappable.
    Column(
        Modifier.fillMaxWidth().clip(forma).background(Color.White).border(1.dp, TonoSalud.borde, forma)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Tarjeta de hoy: se toca entera; el título (si lo hay) lleva su chevron. */
@Composable
fun SaludTarjetaHoy(titulo: String?, onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    SaludTarjetaLimpia(spacing = 10.dp, onClick = onClick) {
        // The title row is drawn whenever titulo is non-null, even if it is empty.
        if (titulo != null) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(titulo, color = TonoSalud.tinta, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = Color(0xFFB3B3B3))
        }
        content()
    }

/** Cabecera genérica: ilustración del servidor o icono, la cifra grande con su unidad y la etiqueta. */
@Composable
fun SaludHero(sf: String?, color: Color, valor: String, unidad: String?, etiqueta: String?, imagen: String?) {
    // State is keyed on imagen and starts from SaludIlustraciones.ya, so a new image name resets
    // it.
    val dibujo = remember(imagen) { mutableStateOf(imagen?.let { SaludIlustraciones.ya(it) }) }
    // The loader runs only when the first lookup gave null. If that load also yields null, the
    // icon fallback below remains.
    LaunchedEffect(imagen) { if (imagen != null && dibujo.value == null) dibujo.value = SaludIlustraciones.cargar(imagen) }
    Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        val img = dibujo.value
        // With no drawing, whether imagen is null or the image is not loaded yet, a tinted circle
        // with the page icon is shown instead.
        if (img != null) Image(img, null, Modifier.size(150.dp))
        else Box(Modifier.size(64.dp).background(color.copy(alpha = 0.12f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(iconoSalud(sf), null, Modifier.size(32.dp), tint = color)
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Text(valor, color = color, fontSize = 56.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1).sp, maxLines = 1)
            // The unit is prefixed with a space and bottom-padded so it sits on the big number's
            // baseline area.
            if (!unidad.isNullOrEmpty()) Text(" $unidad", color = TonoSalud.gris, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 10.dp))
        }
        if (!etiqueta.isNullOrEmpty()) Text(mayusculaInicial(etiqueta), color = TonoSalud.pizarra, fontSize = 14.5.sp)
    }
}

/** Titular y texto de la página en la misma tarjeta. */
@Composable
fun SaludTarjetaTitular(titular: String, texto: String) = SaludTarjetaLimpia(spacing = 6.dp) {
    if (titular.isNotEmpty()) Text(titular, color = TonoSalud.tinta, fontSize = 19.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.2).sp)
    if (texto.isNotEmpty()) Text(texto, color = TonoSalud.gris, fontSize = 15.sp, lineHeight = 20.sp)
}

/** Rejilla de cifras a dos columnas; [acento] da el color de la cifra (hex) o null. */
@Composable
fun SaludRejillaCifras(cifras: List<JsonObject>, acento: (JsonObject) -> String?, abrir: (String) -> Unit) = SaludTarjetaLimpia(spacing = 14.dp) {
    // Figures are taken in pairs. For example, five figures give the rows (0,1), (2,3) and (4,
    // spacer).
    for (i in cifras.indices step 2) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            CeldaCifra(cifras[i], acento(cifras[i]), abrir, Modifier.weight(1f))
            // The spacer keeps a lone last cell at half width instead of stretching across the
            // row.
            if (i + 1 < cifras.size) CeldaCifra(cifras[i + 1], acento(cifras[i + 1]), abrir, Modifier.weight(1f))
            else Spacer(Modifier.weight(1f))
        }
    }
}

// Una cifra: valor y unidad, el nombre (con su punto de color) y el texto con su tono.
@Composable
private fun CeldaCifra(f: JsonObject, acento: String?, abrir: (String) -> Unit, modifier: Modifier) {
    val ruta = s(f, "ruta")
    // A cell is clickable only when its figure carries a ruta.
    Column(modifier.then(if (ruta != null) Modifier.clickable { abrir(ruta) } else Modifier), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            buildAnnotatedString {
                // A missing valor shows an em dash. The unit is appended in a smaller grey span.
                withStyle(SpanStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold)) { append(s(f, "valor") ?: "—") }
                s(f, "unidad")?.let { withStyle(SpanStyle(color = TonoSalud.gris, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)) { append(" $it") } }
            }, maxLines = 1
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (acento != null) { Box(Modifier.size(8.dp).background(colorSalud(acento), CircleShape)); Spacer(Modifier.size(6.dp)) }
            Text(s(f, "nombre") ?: "", color = TonoSalud.gris, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // An empty texto is skipped. Its color comes from the figure's tono field via
        // colorTonoSalud.
        s(f, "texto")?.takeIf { it.isNotEmpty() }?.let { Text(it, color = colorTonoSalud(s(f, "tono")), fontSize = 12.sp) }
    }
}

/** Botón lleno del color de la página (empezar a correr, ir al gimnasio). */
@Composable
fun SaludBotonEmpezar(texto: String, color: Color, sf: String? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(50)).background(color).clickable(onClick = onClick).padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (sf != null) Icon(iconoSalud(sf), null, Modifier.size(20.dp), tint = Color.White)
        Text(texto, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Enlace de la página como tarjeta: texto en su color y chevron. */
@Composable
fun SaludTarjetaEnlace(texto: String, color: Color, onClick: () -> Unit) = SaludTarjetaLimpia(padding = 14.dp, onClick = onClick) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the text take the free width, pushing the chevron to the end.
        Text(texto, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = color)
    }
}

/** El mismo enlace con su icono delante. */
@Composable
fun SaludTarjetaEnlaceIcono(texto: String, color: Color, sf: String, onClick: () -> Unit) = SaludTarjetaLimpia(padding = 14.dp, onClick = onClick) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // A tinted circle behind the icon, at 12% of the page color.
        Box(Modifier.size(34.dp).background(color.copy(alpha = 0.12f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(iconoSalud(sf), null, Modifier.size(18.dp), tint = color)
        }
        Text(texto, color = TonoSalud.tinta, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = TonoSalud.flecha)
    }
}
