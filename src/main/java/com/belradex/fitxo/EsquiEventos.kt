/*
 * Compose UI for the events of one estacion. EsquiEventosPantalla loads the events through
 * EsquiEventosAlmacen, or seeds the cache from datosPrueba, and builds the lazy list with
 * esquiEventosLista. Over that list it layers two sheets: the event detail (EsquiEventosFicha) and
 * the proposal form (EsquiEventosFormulario). The list opens both sheets through shared
 * MutableState objects: a row tap writes the event id into the sheet state, and the «Añadir
 * evento» button raises the dialog flag. Cards and the detail read favourite and calendar status
 * from the VM and write changes back through EsquiEventosAlmacen.marcarFavorito and alCalendario.
 * The form keeps every field in remembered MutableStates, validates with EsquiEventosLogica.error,
 * sends in a coroutine, and picks its point on a MapLibre MapView (a static drawing under
 * Robolectric).
 */
package com.belradex.fitxo

import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EditCalendar
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Pantalla de eventos de una estación: carga los eventos de la estación al entrar, muestra la
 * lista y superpone [EsquiEventosFicha] al abrir un evento, además del diálogo de la estación.
 */
@Composable
fun EsquiEventosPantalla(
    estacion: String,
    web: String?,
    nav: Navegador,
    fichaInicial: String? = null,
    datosPrueba: JsonObject? = null,
) {
    // Translator applied to every visible string on this screen; the same function is handed down
    // to the list builder.
    val t = esquiDirectorioTraductor()
    // Holds the filter tipo, the query q and the search flag, and is keyed on estacion, so
    // switching estacion starts with a fresh filter and query. The states below are not keyed and
    // carry over.
    val estado = remember(estacion) { EsquiDirectorioEstadoLista.de("eventos", estacion) }
    // Kept as a MutableState object, not only as a delegate, because esquiEventosLista receives it
    // and reads .value to choose its error branch.
    val falloEstado = remember { mutableStateOf<String?>(null) }
    var fallo by falloEstado
    // Identificador del evento abierto en hoja encima de la lista.
    // Se inicializa desde [fichaInicial] para que una ruta directa abra la hoja ya montada.
    val fichaEstado = remember { mutableStateOf(fichaInicial) }
    var ficha by fichaEstado
    // Whether the proposal form sheet is open; the list's «Añadir evento» button sets it to true
    // through this same object.
    val dialogoEstado = remember { mutableStateOf(false) }
    var dialogoAbierto by dialogoEstado
    // This scope belongs to the screen and is handed to the form dialog, so the reload launched
    // after a send keeps running after the dialog sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Si hay datos de prueba (vista previa), sembramos el caché con ellos y nunca llamamos a la API.
    LaunchedEffect(estacion) {
        if (datosPrueba != null) {
            EsquiEventosAlmacen.poner(estacion, EsquiEventosVM.de(datosPrueba))
            return@LaunchedEffect
        }
        try {
            // On success, any earlier message is cleared so the list leaves its error branch; a
            // thrown exception goes to the catch below.
            EsquiEventosAlmacen.cargar(estacion, true)
            fallo = null
        } catch (e: Exception) {
            // Si ya hay caché mostrable, degradamos en silencio; solo reportamos si no queda nada.
            if (EsquiEventosAlmacen.pantallas[estacion] == null) {
                // If the exception has no message, fallo stays null and the list keeps showing its
                // loading item instead of the error item.
                fallo = e.message
            }
        }
    }
    // Read from the cache on each composition. When the cache has no entry yet but datosPrueba is
    // present, the test data is parsed here directly, so a preview draws before the effect has
    // seeded the cache.
    val vm = EsquiEventosAlmacen.pantallas[estacion]
        ?: datosPrueba?.let { EsquiEventosVM.de(it) }
    // Link for the no-data states: the explicit web first, then the VM's web, then the default for
    // "eventos". For example, with web = null and vm = null the result is
    // webPorDefecto("eventos").
    val webApp = web ?: vm?.web ?: EsquiDirectorioRutas.webPorDefecto("eventos")
    // Lista debajo y, encima, las hojas de la ficha y del diálogo.
    Box(contentAlignment = Alignment.TopStart) {
        // dialogoEstado goes in as the list's `mapa` parameter and fichaEstado as its `enviado`
        // parameter, so the add button and a row tap open the sheets below.
        EsquiDirectorioLista(40.dp) {
            esquiEventosLista(vm, estado, t, nav, dialogoEstado, estacion, fichaEstado, webApp, falloEstado)
        }
        // Cierra la hoja de la ficha.
        val cerrarFicha = remember(fichaInicial, nav) {
            {
                // Clearing the id hides the detail sheet.
                ficha = null
                // When the sheet was opened from fichaInicial, closing it also pops the navigation
                // through nav.atras(), so the route and the sheet go away together.
                if (fichaInicial != null) nav.atras()
            }
        }
        // The sheet is visible while ficha holds an id. The same cerrarFicha is used for the
        // overlay's dismissal and for the detail's own close control.
        EsquiDirectorioEncima(ficha != null, cerrarFicha) {
            ficha?.let { ie ->
                EsquiEventosFicha(estacion, ie, nav, cerrarFicha)
            }
        }
        // Hoja del diálogo de la estación.
        val cerrarDialogo = remember { { dialogoAbierto = false } }
        // The form's close callback only lowers the flag; the reload after a send is launched
        // separately in the screen scope.
        EsquiDirectorioEncima(dialogoAbierto, cerrarDialogo) {
            EsquiEventosDialogo(estacion, scope) { dialogoAbierto = false }
        }
    }
}

/**
 * Adds one lazy item with the category pills. Titles pass through t, and a tap replaces lista.tipo
 * with whatever EsquiDirectorioLogica.elegirUno returns for the current tipo and the tapped id.
 */
private fun LazyListScope.itemDirectorio(
    filtros: List<EsquiEventosFiltro>,
    lista: EsquiDirectorioEstadoLista,
    t: (String) -> String,
) {
    item {
        EsquiDirectorioFilaUno(
            filtros = filtros.map { EsquiDirectorioFiltro(it.id, t(it.titulo), it.emoji) },
            seleccion = lista.tipo,
            alEligir = { id -> lista.tipo = EsquiDirectorioLogica.elegirUno(lista.tipo, id) },
        )
    }
}

/**
 * Adds one item showing the message held in pantallaEmbebida (empty text when null) together with
 * a translated link label; callers pass the web address as titulo.
 */
private fun LazyListScope.itemSinPantalla(
    t: (String) -> String,
    titulo: String,
    pantallaEmbebida: MutableState<String?>,
) {
    item {
        val mensaje = pantallaEmbebida.value
        EsquiDirectorioSinPantalla(mensaje ?: "", t("Ver la web de la estación"), titulo)
    }
}

// Si la pantalla embebida ya muestra este destino se vuelve atrás; si no, se cierra.
private fun esquiEventosAtrasSiCoincide(fin: String, n: Navegador, pantallaEmbebida: MutableState<String?>) {
    if (pantallaEmbebida.value != null && pantallaEmbebida.value == fin) {
        n.atras()
    } else {
        pantallaEmbebida.value = null
    }
}

/**
 * Launches cargarEventosEstacion(titulo) in the given scope and returns at once; the caller's
 * scope decides how long the reload may run.
 */
private fun esquiEventosLanzarEnvio(scope: CoroutineScope, titulo: String) {
    scope.launch { cargarEventosEstacion(titulo) }
}

// La hoja para proponer un evento; enviado, se recargan los eventos para que salga en «tuyos».
@Composable
private fun EsquiEventosDialogo(estacion: String, scope: CoroutineScope, cerrar: () -> Unit) {
    // The form's listo callback carries no data; once the form reports it is done, the events for
    // estacion are fetched again.
    EsquiEventosFormulario(estacion, cerrar) { esquiEventosLanzarEnvio(scope, estacion) }
}

@Composable
private fun esquiEventosFormularioLanzar(
    titulo: String,
    scope: CoroutineScope,
    cargado: MutableState<Boolean>,
) {
    EsquiEventosFormulario(
        titulo,
        { cargado.value = false },
        { esquiEventosLanzarEnvio(scope, titulo) },
    )
}

@Composable
private fun TituloSeccion(texto: String) {
    // The 20dp side inset lines the heading up with the 16dp card inset plus the card's own
    // content padding.
    Text(
        texto,
        modifier = Modifier.padding(horizontal = 20.dp).padding(top = 8.dp),
        color = Tinta.negro,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun Tuyos(propuestas: List<EsquiEventosVM.Tuyo>) {
    // Each proposal is shown as its title over "fechas · status", where the status text comes from
    // EsquiEventosLogica.estadoTuyo with the translator.
    val t = esquiDirectorioTraductor()
    Column(
        modifier =
            Modifier.padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Tinta.tarjeta)
                .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(t("Lo que has propuesto"), color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        for (p in propuestas) {
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(p.titulo, color = Tinta.negro, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "${p.fechas} · ${EsquiEventosLogica.estadoTuyo(p, t)}",
                    color = Tinta.grisTexto, fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Tarjeta de un evento: foto, hoja de calendario, título, fechas, lugar y resumen
 * (pulsables en bloque), y debajo la fila de favorito, calendario y "Ver más".
 */
@Composable
internal fun FilaEvento(evento: EsquiEventosVM.Evento, clave: String, alPulsar: () -> Unit) {
    // hoja is a pair: its second element is the month key, translated and then uppercased into the
    // top strip, and its first element is the day text underneath.
    val t = esquiDirectorioTraductor()
    val context = LocalContext.current
    val masInfo = EsquiEventosLogica.masInformacion(evento)
    val hoja = EsquiEventosLogica.hoja(evento.fechaInicio)
    Box {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Tinta.Tarjeta)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Only this inner column is clickable, so taps on the action row below (star,
            // calendar, «Ver más») do not also open the detail.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = alPulsar),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The photo appears only when EsquiEventosLogica.foto returns a URL; it is 150dp
                // tall with 12dp rounded corners.
                EsquiEventosLogica.foto(evento)?.let { url ->
                    EsquiDirectorioFotoServidor(url, 150.dp, RoundedCornerShape(12.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Hoja de calendario: mes arriba, día debajo.
                    Column(
                        Modifier
                            .width(50.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Tinta.Gris.copy(alpha = 0.08f)),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Uppercasing with Locale.ROOT gives the same letters whatever the device
                        // language is.
                        Text(
                            t(hoja.second).uppercase(Locale.ROOT),
                            Modifier
                                .fillMaxWidth()
                                .background(EsquiDirectorioEstilo.moradoEventos)
                                .padding(vertical = 2.dp),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            hoja.first,
                            Modifier.padding(vertical = 3.dp),
                            color = Tinta.Negro,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        // For community events the badge replaces the category label; a
                        // non-community event with no category shows neither.
                        if (evento.comunidad) {
                            EsquiDirectorioInsignia(t("Propuesto por la comunidad"))
                        } else {
                            evento.categoria?.let { categoria ->
                                Text(
                                    t(categoria).uppercase(Locale.ROOT),
                                    color = Tinta.GrisTexto,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                        Text(
                            evento.titulo,
                            color = Tinta.Negro,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The time is appended after a middle dot only when present. For example,
                        // fechas "X" with hora "10:00" gives "X · 10:00", and with hora = null it
                        // gives just "X".
                        Text(
                            evento.fechas + (evento.hora?.let { " \u00b7 $it" } ?: ""),
                            color = Tinta.GrisTexto,
                            fontSize = 13.sp
                        )
                        evento.lugar?.let { lugar ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Icon(
                                    Icons.Outlined.Place,
                                    null,
                                    Modifier.size(14.dp),
                                    tint = Tinta.GrisTexto
                                )
                                Text(
                                    lugar,
                                    color = Tinta.GrisTexto,
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        null,
                        Modifier
                            .padding(top = 4.dp)
                            .size(18.dp),
                        tint = Tinta.GrisTexto
                    )
                }
                EsquiEventosLogica.resumen(evento)?.let { resumen ->
                    Text(
                        resumen,
                        color = Tinta.Negro.copy(alpha = 0.8f),
                        fontSize = 15.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The star is offered only when the VM carries a favorito value at all; whether it is
            // on comes from EsquiEventosLogica.esFavorito inside Estrella.
            val favorito = evento.favorito != null
            // La fila de acciones sólo aparece si hay algo que mostrar en ella.
            if (masInfo != null || favorito || EsquiEventosLogica.fechasCalendario(evento) != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (favorito) {
                        Estrella(evento, clave)
                    }
                    // MenuCalendario checks fechasCalendario itself and returns early, so it draws
                    // nothing for undated events even though it is always called here.
                    MenuCalendario(evento, clave)
                    // The weighted spacer pushes «Ver más» to the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    if (masInfo != null) {
                        // The pill opens the masInfo link through EsquiDirectorioAbrir.url with
                        // the composition's context.
                        Row(
                            Modifier
                                .height(32.dp)
                                .esquiDirectorioCristalLavanda(RoundedCornerShape(50))
                                .clickable { EsquiDirectorioAbrir.url(context, masInfo) }
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            Icon(
                                Icons.Filled.Public,
                                null,
                                Modifier.size(15.dp),
                                tint = EsquiDirectorioEstilo.azulWeb
                            )
                            Text(
                                t("Ver m\u00e1s"),
                                color = EsquiDirectorioEstilo.azulWeb,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
        // Drawn after the Column inside the Box, so the mark sits on top of the card; which mark
        // is shown comes from sitioAviso(evento.id).
        EsquiDirectorioAvisoMarca(EsquiEventosLogica.sitioAviso(evento.id))
    }
}

/** Estrella tocable para añadir/quitar un evento de favoritos. */
@Composable
private fun Estrella(evento: EsquiEventosVM.Evento, s: String) {
    val traducir = esquiDirectorioTraductor()
    // Read on every composition; this single value drives the icon, its tint and its spoken
    // description together.
    val fav = EsquiEventosLogica.esFavorito(evento)
    val toque = esquiDirectorioToque()
    // Remembered so clickable gets a stable lambda; the keys s, toque and evento rebuild it
    // whenever any of them changes.
    val alternar = remember(s, toque, evento) {
        {
            // toque() runs before the store is updated.
            toque()
            EsquiEventosAlmacen.marcarFavorito(s, evento)
            // The explicit Unit makes the lambda return Unit whatever marcarFavorito returns,
            // matching the () -> Unit that clickable expects.
            Unit
        }
    }
    // The 44dp box gives a larger touch target than the 25dp icon inside it.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clickable(onClick = alternar),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (fav) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription = traducir(if (fav) "Quitar de favoritos" else "Añadir a favoritos"),
            modifier = Modifier.size(25.dp),
            tint = if (fav) EsquiDirectorioEstilo.estrella else Tinta.grisTexto,
        )
    }
}

/** Menú desplegable para añadir el evento al calendario. */
@Composable
private fun MenuCalendario(evento: EsquiEventosVM.Evento, s: String) {
    // Sin fecha concreta no hay nada que poner en el calendario.
    if (EsquiEventosLogica.fechasCalendario(evento) == null) return
    val local = esquiDirectorioTraductor()
    val contexto: Context = LocalContext.current
    // Open flag for the dropdown; the item lambdas below close the menu by writing
    // abiertoState.value.
    val abiertoState = remember { mutableStateOf(false) }
    var abierto by abiertoState
    Box(contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clickable { abierto = true },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.EditCalendar,
                contentDescription = local("Añadir al calendario"),
                modifier = Modifier.size(24.dp),
                tint = Tinta.grisTexto,
            )
        }
        // The menu anchors to the enclosing Box, so it opens from the calendar icon.
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // The menu closes first. alCalendario then records the event only when
            // EsquiEventosCalendario.movil returns true, with true as its third argument for this
            // phone-calendar choice.
            DropdownMenuItem(
                text = { Text(local("Calendario del móvil")) },
                onClick = remember(contexto, evento, s) { { abiertoState.value = false; if (EsquiEventosCalendario.movil(contexto, evento)) EsquiEventosAlmacen.alCalendario(s, evento, true) } },
            )
            // Same flow for the Google choice, using EsquiEventosCalendario.google and false as
            // the third argument.
            DropdownMenuItem(
                text = { Text("Google") },
                onClick = remember(contexto, evento, s) { { abiertoState.value = false; if (EsquiEventosCalendario.google(contexto, evento)) EsquiEventosAlmacen.alCalendario(s, evento, false) } },
            )
        }
    }
}

// ── Menú + ficha del evento ──────────────────────────────────────────────

/** Ficha de un evento de la estación; carga los eventos si aún no están (o usa los datos de prueba). */
@Composable
fun EsquiEventosFicha(
    estacion: String,
    id: String,
    nav: Navegador,
    cerrar: () -> Unit,
    datosPrueba: JsonObject? = null,
) {
    val traducir = esquiDirectorioTraductor()
    val contexto = LocalContext.current
    // Whether the add-to-calendar dialog inside FichaEvento is open; it is held here and passed
    // down together with its setter.
    var hilo by remember { mutableStateOf(false) }
    // True while a map layer load is in progress. It gates new loads in alMapa, shows the spinner
    // overlay, and is handed as an object to verMapa.
    val cargandoCapaEstado = remember { mutableStateOf(false) }
    var cargandoCapa by cargandoCapaEstado
    val scope = rememberCoroutineScope()

    // With datosPrueba the cache is seeded and the effect returns. Otherwise cargar runs inside
    // runCatching, so a failure is dropped; with nothing cached, evento stays null and the loading
    // placeholder stays on screen.
    LaunchedEffect(estacion) {
        datosPrueba?.let {
            EsquiEventosAlmacen.poner(estacion, EsquiEventosVM.de(it))
            return@LaunchedEffect
        }
        runCatching { EsquiEventosAlmacen.cargar(estacion) }
    }

    // evento is null both while the cache is empty and when id is not found among the cached
    // events; the body below shows the same placeholder in both cases.
    val evento = EsquiEventosLogica.buscar(EsquiEventosAlmacen.pantallas[estacion], id)

    // The marcar slot draws the mark for the event and, while a layer is loading, a full-size
    // overlay with a centred spinner.
    EsquiDirectorioMarcoFicha(
        alCerrar = cerrar,
        marcar = {
            if (evento != null) {
                EsquiDirectorioAvisoMarca(
                    EsquiEventosLogica.sitioAviso(evento.id)
                )
            }
            if (cargandoCapa) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator(color = Tinta.turquesa) }
            }
        }
    ) {
        // The placeholder is 80dp tall while evento is null.
        if (evento == null) {
            EsquiDirectorioCargando(80.dp)
        } else FichaEvento(
            evento = evento,
            clave = estacion,
            alMapa = { x ->
                // Evita lanzar otra carga de la capa mientras la anterior sigue en curso
                if (!cargandoCapa) {
                    // The flag is set before the coroutine starts, so a second tap in the same
                    // frame already finds it true and is ignored.
                    cargandoCapa = true
                    scope.launch {
                        // The state object itself is passed to verMapa; nothing in this file sets
                        // it back to false.
                        verMapa(nav, estacion, x, traducir, cargandoCapaEstado)
                    }
                }
            },
            mostrarDialogo = hilo,
            alCambiarDialogo = { hilo = it },
        )
    }
}

@Composable
private fun MenuContextualFicha(visible: Boolean, cerrar: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // A thin wrapper that forwards the visibility flag, the dismiss callback and the item content
    // to DropdownMenu.
    DropdownMenu(visible, cerrar, content = content)
}

// Una opción del menú; entre opciones, una raya.
@Composable
private fun MenuContextualFicha(texto: String, first: Boolean, last: Boolean, onClick: () -> Unit) {
    // The label is translated at each composition; a divider follows every item except the one
    // flagged last.
    DropdownMenuItem({ Text(esquiDirectorioTraductor()(texto)) }, onClick)
    if (!last) HorizontalDivider()
}

/** Menú del evento: "Añadir a mi calendario" (•••). */
@Composable
private fun MenuCalendario(
    ev: EsquiEventosVM.Evento,
    estacion: String,
    contexto: Context,
) {
    var abierto by remember { mutableStateOf(false) }
    MenuContextualFicha(visible = abierto, cerrar = { abierto = false }) {
        MenuContextualFicha(
            "Añadir a mi calendario",
            first = true,
            last = false
        ) {
            abierto = false
            if (EsquiEventosCalendario.movil(contexto, ev)) {
                EsquiEventosAlmacen.alCalendario(estacion, ev, true)
            }
        }
        MenuContextualFicha(
            "Añadir a Google Calendar",
            first = false,
            last = true
        ) {
            abierto = false
            if (EsquiEventosCalendario.google(contexto, ev)) {
                EsquiEventosAlmacen.alCalendario(estacion, ev, false)
            }
        }
    }
}

// Detail card for one event: its photo, labels, info rows, action buttons and the calendar dialog.
@Composable
private fun FichaEvento(
    evento: EsquiEventosVM.Evento,
    clave: String,
    alMapa: (EsquiEventosVM.Evento) -> Unit,
    mostrarDialogo: Boolean,
    alCambiarDialogo: (Boolean) -> Unit,
) {
    val traductor = esquiDirectorioTraductor()
    val context = LocalContext.current
    // The photo is shown only when foto returns one, 210dp tall with 16dp rounded corners.
    EsquiEventosLogica.foto(evento)?.let { foto ->
        EsquiDirectorioFotoServidor(
            foto = foto,
            alturaPagina = 210.dp, forma = RoundedCornerShape(16.dp),
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The «Hoy» badge uses Tinta.mal and appears only for events flagged hoy.
        if (evento.hoy) {
            EsquiDirectorioInsignia(traductor("Hoy"), Tinta.mal)
        }
        // The category badge is coloured EsquiDirectorioEstilo.moradoEventos for community events
        // and grey otherwise.
        evento.categoria?.let { categoria ->
            EsquiDirectorioInsignia(
                traductor(categoria),
                if (evento.comunidad) EsquiDirectorioEstilo.moradoEventos else Tinta.grisTexto,
            )
        }
    }
    // The serif title can take at most four lines before it is cut with an ellipsis.
    Text(
        evento.titulo,
        color = Tinta.negro,
        fontSize = 32.sp, fontFamily = FontFamily.Serif,
        lineHeight = 36.sp, maxLines = 4, overflow = TextOverflow.Ellipsis,
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The dates row is always present; the time and place rows appear only when those fields
        // are non-null.
        EsquiDirectorioFilaDato(Icons.Filled.CalendarMonth, evento.fechas)
        evento.hora?.let { EsquiDirectorioFilaDato(Icons.Filled.Schedule, it) }
        evento.lugar?.let { EsquiDirectorioFilaDato(Icons.Outlined.Place, it) }
    }
    // An empty description is treated like null and produces no text.
    evento.descripcion?.takeIf { it.isNotEmpty() }?.let {
        Text(it, color = Tinta.negro, fontSize = 16.sp)
    }
    // Acciones de abajo. Solo las que existen: mapa, favoritos, web.
    val acciones = buildList {
        // The map button appears only when tieneMapa is true. Its action hands the event up to
        // alMapa, which in EsquiEventosFicha blocks a second load while one is running.
        if (EsquiEventosLogica.tieneMapa(evento)) add(
            EsquiDirectorioBoton(
                "mapa", traductor("Ver en el mapa"), Icons.Filled.Map,
                EsquiDirectorioEstilo.naranjaMapa, accion = { alMapa(evento) },
            )
        )
        // The favourite button exists only when favorito is non-null; its label, icon and spoken
        // description all flip with esFavorito.
        evento.favorito?.let {
            val favorito = EsquiEventosLogica.esFavorito(evento)
            add(
                EsquiDirectorioBoton(
                    "favorito", traductor(if (favorito) "En favoritos" else "Favorito"),
                    if (favorito) Icons.Filled.Star else Icons.Filled.StarBorder,
                    EsquiDirectorioEstilo.estrella,
                    traductor(if (favorito) "Quitar de favoritos" else "Añadir a favoritos"),
                    accion = { EsquiEventosAlmacen.marcarFavorito(clave, evento) },
                )
            )
        }
        // The web button appears only when masInformacion returns a link, and it opens that link
        // with the local context.
        EsquiEventosLogica.masInformacion(evento)?.let { enlace ->
            add(
                EsquiDirectorioBoton(
                    "web", traductor("Ver más"), Icons.Filled.Public,
                    EsquiDirectorioEstilo.azulWeb,
                    traductor("Ver más en la web de la estación"),
                    accion = { EsquiDirectorioAbrir.url(context, enlace) },
                )
            )
        }
    }
    // Each button gets weight 1f, so one, two or three buttons share the row width equally; with
    // no buttons the row is left out entirely.
    if (acciones.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            acciones.forEach {
                EsquiDirectorioBotonColumna(
                    it.texto, it.icono, it.color, it.etiqueta,
                    Modifier.weight(1f), accion = it.accion,
                )
            }
        }
    }
    // The condition matches the one in FilaEvento. Here the button raises the dialog through
    // alCambiarDialogo(true) instead of opening a dropdown.
    if (EsquiEventosLogica.fechasCalendario(evento) != null) {
        EsquiDirectorioBotonFila(
            traductor("Añadir al calendario"), Icons.Filled.EditCalendar,
            Color(0xFFDB3333), traductor("Añadir al calendario del móvil o de Google"),
            accion = { alCambiarDialogo(true) },
        )
    }
    // Notice shown only for community events.
    if (evento.comunidad) {
        Text(
            traductor("Lo ha propuesto alguien de FitXO y lo hemos revisado. Confirma los detalles con la organización."),
            color = Tinta.grisTexto, fontSize = 12.sp,
        )
    }

    // The dialog has no confirm button; the two tappable texts are the choices. Each closes the
    // dialog first and calls alCalendario only when the calendar call returns true, with aviso
    // true for the phone and false for Google.
    if (mostrarDialogo) AlertDialog(
        onDismissRequest = { alCambiarDialogo(false) },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { alCambiarDialogo(false) }) { Text(traductor("Cancelar")) } },
        title = { Text(traductor("Añadir al calendario")) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    traductor("Calendario del móvil"),
                    modifier = Modifier.fillMaxWidth().clickable {
                        alCambiarDialogo(false)
                        if (EsquiEventosCalendario.movil(context, evento)) {
                            EsquiEventosAlmacen.alCalendario(clave, evento, aviso = true)
                        }
                    }.padding(vertical = 12.dp),
                    color = Tinta.turquesa, fontSize = 17.sp,
                )
                Text(
                    "Google Calendar",
                    modifier = Modifier.fillMaxWidth().clickable {
                        alCambiarDialogo(false)
                        if (EsquiEventosCalendario.google(context, evento)) {
                            EsquiEventosAlmacen.alCalendario(clave, evento, aviso = false)
                        }
                    }.padding(vertical = 12.dp),
                    color = Tinta.turquesa, fontSize = 17.sp,
                )
            }
        },
    )
}

/// Formulario para crear un evento en la estación dada, con selectores de
/// fecha, hora y punto.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EsquiEventosFormulario(
    estacion: String,
    cerrar: () -> Unit,
    listo: () -> Unit,
) {
    // Translator for every label and for the validation message key.
    val esTraductor = esquiDirectorioTraductor()
    // Every date-to-millis conversion during validation and sending goes through this zone.
    val zonaMadrid = ZoneId.of("Europe/Madrid")
    // Computed once per form instance; both the start and end dates default to this day.
    val hoyMadrid = remember { LocalDate.now(zonaMadrid) }

    // Estados del form
    val nombre = remember { mutableStateOf("") }
    // Free text for the description field, labelled «Qué es».
    val descripcion = remember { mutableStateOf("") }
    val fechaInicio = remember { mutableStateOf(hoyMadrid) }
    val fechaFin = remember { mutableStateOf(hoyMadrid) }
    val conHora = remember { mutableStateOf(false) }
    // The times default to 10:00 and 11:00 and are only offered while conHora is on.
    val horaInicio = remember { mutableStateOf(LocalTime.of(10, 0)) }
    val horaFin = remember { mutableStateOf(LocalTime.of(11, 0)) }
    // The free-text place; it reaches both the screen's lugar field and the lugar parameter of
    // formularioEnviar.
    val zona = remember { mutableStateOf("") }
    // Punto elegido en el selector de punto.
    val cuadricula = remember { mutableStateOf<List<Double>?>(null) }
    // donde and ciudad back the web and contact fields respectively.
    val donde = remember { mutableStateOf("") }
    val ciudad = remember { mutableStateOf("") }
    // precio receives validation messages and is shown as the form's error line, because both
    // callees take it in their error position.
    val precio = remember { mutableStateOf<String?>(null) }
    // coordenadas receives the confirmation after sending. Once it is non-null, the screen
    // switches to the «Enviado» section and the close label becomes «Cerrar».
    val coordenadas = remember { mutableStateOf<String?>(null) }
    // errorPopup serves as the in-flight flag: it disables «Enviar» and makes formularioEnviar
    // skip a second send.
    val errorPopup = remember { mutableStateOf(false) }
    // Selector de fecha abierto: null = oculto; "inicio" o la fecha fin.
    val esFechaInicial = remember { mutableStateOf<String?>(null) }
    // Selector de hora abierto: null = oculto; "inicio" o la hora fin.
    val esHoraInicial = remember { mutableStateOf<String?>(null) }
    // Controls whether the point picker overlay is shown above the form.
    val mostrarPuntos = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // Acción del botón Guardar.
    val guardarAccion = remember(
        zonaMadrid, esTraductor, coroutineScope, estacion, listo
    ) {
        {
            formularioEnviar(
                esTraductor, coroutineScope, nombre, zona,
                fechaInicio, zonaMadrid, fechaFin, conHora,
                horaInicio, horaFin, precio, errorPopup,
                estacion, listo, cuadricula, descripcion, donde, ciudad, coordenadas
            )
        }
    }

    // FondoNieve supplies the BoxScope that EventoFormularioPantalla is declared on.
    FondoNieve {
        // Also positional: coordenadas arrives as enviado, errorPopup as enviando, zona as lugar,
        // cuadricula as punto, mostrarPuntos as mostrarMapa, donde as web, ciudad as contacto and
        // precio as error.
        EventoFormularioPantalla(
            cerrar, esTraductor, guardarAccion, coordenadas, errorPopup,
            nombre, descripcion, fechaInicio, esFechaInicial,
            fechaFin, conHora, horaInicio, esHoraInicial,
            horaFin, zona, cuadricula, mostrarPuntos,
            donde, ciudad, precio
        )
    }

    // --- Selector de fecha (Material3) ---
    esFechaInicial.value?.let { tipo ->
        val selectorFecha = rememberDatePickerState(
            initialSelectedDateMillis = (if (tipo == "inicio") fechaInicio else fechaFin).value
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli()
        )
        // The Material3 DatePicker works in UTC midnight millis. The LocalDate therefore goes in
        // at start of day in UTC and comes back through UTC, which returns the same calendar day
        // regardless of the device zone.
        DatePickerDialog(
            onDismissRequest = { esFechaInicial.value = null },
            confirmButton = {
                TextButton(onClick = {
                    selectorFecha.selectedDateMillis?.let {
                        // The selection is read only on confirm; if nothing is selected, the field
                        // is left unchanged and the dialog still closes.
                        val seleccionada = Instant.ofEpochMilli(it)
                            .atZone(ZoneOffset.UTC)
                            .toLocalDate()
                        // Only "inicio" edits the start date; any other value, which the form sets
                        // as "fin", edits the end date.
                        if (tipo == "inicio") {
                            fechaInicio.value = seleccionada
                            // Si fin queda anterior a inicio nuevo, lo subimos al mismo día
                            if (fechaFin.value < seleccionada) fechaFin.value = seleccionada
                        } else {
                            // An end date earlier than the start is not adjusted here;
                            // EsquiEventosLogica.error receives both values when the form is sent.
                            fechaFin.value = seleccionada
                        }
                    }
                    esFechaInicial.value = null
                }) { Text(esTraductor("Guardar")) }
            },
            dismissButton = {
                TextButton(onClick = { esFechaInicial.value = null }) { Text(esTraductor("Cancelar")) }
            }
        ) {
            DatePicker(state = selectorFecha)
        }
    }

    // --- Picker de hora (AlertDialog con TimePicker).
    val tipoHora = esHoraInicial.value
    // The dialog is shown while esHoraInicial holds a value, and its picker state starts from the
    // current time of the chosen field.
    if (tipoHora != null) {
        val horaInicial =
            if (tipoHora == "inicio") horaInicio.value else horaFin.value
        // The 24-hour mode matches how the rows display LocalTime, for example "10:00".
        val timePickerState = rememberTimePickerState(
            initialHour = horaInicial.hour,
            initialMinute = horaInicial.minute,
            is24Hour = true
        )
        // Confirming builds a LocalTime from the picker's hour and minute, with seconds at zero,
        // and writes it to the start or end field; the two times are not checked against each
        // other here.
        AlertDialog(
            onDismissRequest = { esHoraInicial.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val seleccionada =
                        LocalTime.of(timePickerState.hour, timePickerState.minute)
                    if (tipoHora == "inicio") horaInicio.value = seleccionada
                    else horaFin.value = seleccionada
                    esHoraInicial.value = null
                }) { Text(esTraductor("Guardar")) }
            },
            dismissButton = {
                TextButton(onClick = { esHoraInicial.value = null }) {
                    Text(esTraductor("Cancelar"))
                }
            },
            text = { TimePicker(state = timePickerState) }
        )
    }

    // --- Picker de punto (overlay anidado) ---
    if (mostrarPuntos.value) {
        // The current point becomes the picker's starting selection. Confirming replaces
        // cuadricula, possibly with null if no point was chosen, and closes the overlay;
        // cancelling only closes it.
        val seleccionInicial = cuadricula.value
        EsquiEventosElegirPunto(
            seleccionInicial,
            { mostrarPuntos.value = false },
            { seleccion ->
                cuadricula.value = seleccion
                mostrarPuntos.value = false
            }
        )
    }

    // Back cierra el overlay de elegir punto en vez del formulario entero.
    BackHandler(enabled = mostrarPuntos.value) {
        // This handler is composed last and enabled only while the overlay is open. Compose sends
        // back presses to the most recently composed enabled handler, so it takes precedence over
        // the handlers composed before it.
        mostrarPuntos.value = false
    }

}

// Content of the "add event" form: top bar with close/send buttons and the
// scrollable sections, or the confirmation once the event has been sent.
@Composable
private fun BoxScope.EventoFormularioPantalla(
    cerrar: () -> Unit,
    texto: (String) -> String,
    enviar: () -> Unit,
    enviado: MutableState<String?>,
    enviando: MutableState<Boolean>,
    titulo: MutableState<String>,
    queEs: MutableState<String>,
    fechaInicio: MutableState<LocalDate>,
    eligiendoFecha: MutableState<String?>,
    fechaFin: MutableState<LocalDate>,
    conHora: MutableState<Boolean>,
    horaInicio: MutableState<LocalTime>,
    eligiendoHora: MutableState<String?>,
    horaFin: MutableState<LocalTime>,
    lugar: MutableState<String>,
    punto: MutableState<List<Double>?>,
    mostrarMapa: MutableState<Boolean>,
    web: MutableState<String>,
    contacto: MutableState<String>,
    error: MutableState<String?>,
) {
    // statusBarsPadding keeps the top bar below the status bar.
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = cerrar) {
                // The label depends on enviado: «Cancelar» before sending and «Cerrar» once the
                // confirmation is set.
                BotonCancelarCerrar(texto, enviado)
            }
            Text(
                text = texto("Añadir evento"),
                modifier = Modifier.weight(1f),
                color = Tinta.negro,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            // «Enviar» is shown only before sending and is disabled while enviando is true. After
            // sending, an 80dp spacer stands in for it so the title keeps its width.
            if (enviado.value == null) {
                TextButton(onClick = enviar, enabled = !enviando.value) {
                    Text(
                        text = texto("Enviar"),
                        color = Tinta.turquesa,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            } else {
                Spacer(Modifier.width(80.dp))
            }
        }

        // The scrollable body adds EsquiDirectorioEstilo.barra to the 40dp bottom padding so the
        // last lines are not hidden behind the bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 40.dp + EsquiDirectorioEstilo.barra)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Once enviado is non-null, the whole form is replaced by the confirmation text.
            if (enviado.value != null) {
                Seccion(texto("Enviado")) {
                    Text(enviado.value ?: "", color = Tinta.negro, fontSize = 16.sp)
                }
            } else {
                Seccion(texto("El evento")) {
                    OutlinedTextField(
                        value = titulo.value,
                        onValueChange = { titulo.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(texto("Título")) },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = queEs.value,
                        onValueChange = { queEs.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(texto("Qué es (opcional)")) }
                    )
                }

                Seccion(texto("Cuándo")) {
                    // Writing "inicio" or "fin" opens the DatePickerDialog in
                    // EsquiEventosFormulario for that field; dates are shown in ISO form via
                    // toString.
                    FilaElegir(texto("Empieza"), fechaInicio.value.toString()) { eligiendoFecha.value = "inicio" }
                    FilaElegir(texto("Acaba"), fechaFin.value.toString()) { eligiendoFecha.value = "fin" }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = texto("Con hora"),
                            modifier = Modifier.weight(1f),
                            color = Tinta.negro,
                            fontSize = 16.sp
                        )
                        // The switch only shows or hides the time rows; the chosen times are kept
                        // while it is off.
                        Switch(
                            checked = conHora.value,
                            onCheckedChange = { conHora.value = it },
                            colors = SwitchDefaults.colors(checkedTrackColor = Tinta.verdeSelector)
                        )
                    }
                    if (conHora.value) {
                        FilaElegir(texto("De"), horaInicio.value.toString()) { eligiendoHora.value = "inicio" }
                        FilaElegir(texto("A"), horaFin.value.toString()) { eligiendoHora.value = "fin" }
                    }
                }

                Seccion(texto("Dónde")) {
                    // The place text field plus the link that opens the point picker.
                    CampoLugarYMapa(texto, lugar, punto, mostrarMapa)
                }

                Seccion(texto("Para saber más (opcional)")) {
                    OutlinedTextField(
                        value = web.value,
                        onValueChange = { web.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(texto("Web")) },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = contacto.value,
                        onValueChange = { contacto.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(texto("Contacto (correo o teléfono)")) },
                        singleLine = true
                    )
                }

                // The error line appears under the fields whenever the error state holds a
                // message.
                error.value?.let { mensaje ->
                    Text(mensaje, color = Tinta.mal, fontSize = 15.sp)
                }

                Text(
                    text = texto("Lo revisamos antes de publicarlo. Si encaja, saldrá para todos en la lista de eventos."),
                    color = Tinta.grisTexto,
                    fontSize = 13.sp
                )
            }
        }
    }
}

private fun assignPantallaTexto(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun assignPantallaSeleccion(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioTexto1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioTexto2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioFecha1(state: MutableState<LocalDate>, date: LocalDate) {
    state.value = date
}

private fun assignFormularioFecha2(state: MutableState<LocalDate>, date: LocalDate) {
    state.value = date
}

private fun assignFormularioHora1(state: MutableState<LocalTime>, time: LocalTime) {
    state.value = time
}

private fun assignFormularioHora2(state: MutableState<LocalTime>, time: LocalTime) {
    state.value = time
}

private fun assignFormularioTexto3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioPunto(state: MutableState<List<Double>>, list: List<Double>) {
    state.value = list
}

private fun assignFormularioTexto4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioTexto5(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun assignFormularioTexto6(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun assignFormularioTexto7(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioTexto8(state: MutableState<String>, s: String) {
    state.value = s
}

private fun assignFormularioTexto9(state: MutableState<String>, s: String) {
    state.value = s
}

/** Mini-mapa para elegir el punto del evento: un toque coloca el marcador. */
@Composable
private fun MapaElegir(
    coordenadas: List<Double>?,
    alElegir: (List<Double>) -> Unit,
) {
    val context = LocalContext.current
    // This one-slot array lets the remembered pintar lambda reach the source that only exists
    // after the asynchronous style load; until then fuentes[0] is null and pintar does nothing.
    val fuentes = remember { arrayOfNulls<GeoJsonSource>(1) }

    // Pinta (o limpia) el marcador del punto elegido.
    val pintar: (List<Double>?) -> Unit = remember(fuentes) {
        { punto ->
            fuentes[0]?.setGeoJson(
                FeatureCollection.fromFeatures(
                    listOfNotNull(
                        punto?.let { Feature.fromGeometry(Point.fromLngLat(it[1], it[0])) },
                    ),
                ),
            )
        }
    }

    // The view is built once per entry into composition. MapLibre.getInstance initialises the
    // library before the MapView is created, textureMode(true) renders into a TextureView, and
    // onCreate(null) starts the view with no saved state.
    val mapView = remember {
        MapLibre.getInstance(context.applicationContext)
        MapView(context, MapLibreMapOptions.createFromAttributes(context).textureMode(true)).apply {
            onCreate(null)
            // Everything in this block runs once the map is ready: first the camera moves to a
            // fixed centre at zoom 12.3, then the style loads.
            getMapAsync { map ->
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(37.08, -3.39), 12.3))
                // In the style callback, a GeoJSON source and a circle layer reading from it are
                // added, the source is published into fuentes, and the starting point is painted.
                map.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty")) { style ->
                    val fuente = GeoJsonSource("fitxo-evento")
                    // The source is added before the layer that names it as its source.
                    style.addSource(fuente)
                    style.addLayer(
                        CircleLayer("fitxo-evento", "fitxo-evento").withProperties(
                            PropertyFactory.circleColor("#8C54D9"),
                            PropertyFactory.circleRadius(10f),
                            PropertyFactory.circleStrokeColor("#FFFFFF"),
                            PropertyFactory.circleStrokeWidth(3f),
                        ),
                    )
                    // The source is published only after both source and layer exist, so pintar
                    // never writes to a source with no layer.
                    fuentes[0] = fuente
                    // coordenadas here is the value captured when the view was first remembered,
                    // not a later one.
                    pintar(coordenadas)
                }
                map.addOnMapClickListener { latLng ->
                    val punto = listOf(latLng.latitude, latLng.longitude)
                    // Points travel as [latitude, longitude]; pintar swaps them into
                    // Point.fromLngLat(longitude, latitude), the order GeoJSON uses. The tap is
                    // reported upward and painted at once without waiting for a recomposition.
                    alElegir(punto)
                    pintar(punto)
                    // Returning true consumes the click.
                    true
                }
            }
        }
    }

    // The host lifecycle whose start, resume, pause and stop events are forwarded to the map view.
    val ciclo = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(ciclo) {
        // Only start, resume, pause and stop are forwarded; onCreate was already called when the
        // view was built, and onDestroy is called from onDispose.
        val observador = LifecycleEventObserver { _, evento ->
            when (evento) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        ciclo.addObserver(observador)
        if (ciclo.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
        if (ciclo.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
        // When the map leaves composition, the observer is detached and the view is destroyed; a
        // new entry builds a fresh view through remember.
        onDispose {
            ciclo.removeObserver(observador)
            mapView.onDestroy()
        }
    }

    // The factory returns the remembered view, so recompositions do not create a new map.
    AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
}

// Contenido de la lista de eventos: cabecera o buscador, filtros, los tuyos, hoy, próximos
// y los estados vacío, sin pantalla, de error o de carga.
private fun LazyListScope.esquiEventosLista(
    vm: EsquiEventosVM?,
    lista: EsquiDirectorioEstadoLista,
    t: (String) -> String,
    nav: Navegador,
    mapa: MutableState<Boolean>,
    estacion: String,
    enviado: MutableState<String?>,
    web: String,
    error: MutableState<String?>,
) {
    // Cabecera o buscador.
    item {
        // Search mode shows a field bound to lista.q; closing it clears the query and leaves
        // search mode.
        if (lista.buscando) {
            EsquiDirectorioBuscador(lista.q, { lista.q = it }, t("Evento, lugar, categoría…")) {
                lista.q = ""; lista.buscando = false
            }
        } else {
            // The header's search action switches the list into search mode.
            EsquiDirectorioCabecera(t("Eventos"), t("Buscar eventos"), nav.atras, { lista.buscando = true }, false)
        }
    }
    // Four states in order: available data shows the full content; a VM without data shows
    // vm.texto or a default with the web link; no VM but an error message shows the error item;
    // otherwise the loading item is shown.
    if (vm?.disponible == true) {
        // «Añadir evento» solo si puede proponer.
        if (vm.puedeProponer) {
            item {
                Box(Modifier.padding(horizontal = 16.dp),
                    contentAlignment = Alignment.TopStart) {
                    // This sets mapa, which EsquiEventosPantalla fills with its dialog flag, so
                    // the tap opens the proposal form sheet.
                    BotonCristal(t("Añadir evento"), Icons.Filled.Add, onClick = { mapa.value = true })
                }
            }
        }
        // Píldoras de categoría.
        val filtros = EsquiEventosLogica.filtros(vm)
        // The pills are added only when EsquiEventosLogica.filtros returns at least one filter.
        if (filtros.isNotEmpty()) itemDirectorio(filtros, lista, t)
        // Los tuyos arriba (en Todo o «mios», sin búsqueda), si los hay.
        if (vm.tuyos.isNotEmpty() && (lista.tipo == null || lista.tipo == "mios") && lista.q.isEmpty()) {
            // The proposals card appears only when there is at least one, the filter is all or
            // «mios», and no search text is typed.
            item { Tuyos(vm.tuyos) }
        }
        // Both the «Hoy» list and the «próximos» list are narrowed by the same tipo and q through
        // EsquiEventosLogica.vistos.
        val hoy = EsquiEventosLogica.vistos(vm.deHoy, lista.tipo, lista.q)
        val proximos = EsquiEventosLogica.vistos(vm.proximos, lista.tipo, lista.q)
        // «Hoy», si hay.
        if (hoy.isNotEmpty()) {
            item { TituloSeccion(t("Hoy")) }
            // The "h" and "p" prefixes, plus "s" for section titles, keep keys unique when one id
            // appears in both lists, since a lazy list rejects duplicate keys. A tap writes ev.id
            // into enviado, which carries the screen's detail state and so opens the sheet.
            items(hoy, key = { "h${it.id}" }) { ev ->
                Box(Modifier.padding(horizontal = 16.dp)) { FilaEvento(ev, estacion) { enviado.value = ev.id } }
            }
        }
        // Bloques de «próximos».
        for (s in EsquiEventosLogica.secciones(proximos, t)) {
            // EsquiEventosLogica.secciones splits the filtered «próximos» into titled blocks, each
            // with its own heading item.
            item(key = "s${s.id}") { TituloSeccion(s.titulo) }
            items(s.eventos, key = { "p${it.id}" }) { ev ->
                Box(Modifier.padding(horizontal = 16.dp)) { FilaEvento(ev, estacion) { enviado.value = ev.id } }
            }
        }
        // The empty text appears when both filtered lists are empty, except under «mios» when the
        // user has proposals, since those would be shown instead.
        if (hoy.isEmpty() && proximos.isEmpty() && !(lista.tipo == "mios" && vm.tuyos.isNotEmpty())) {
            item {
                Text(EsquiEventosLogica.vacio(lista.tipo, lista.q, t), modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 24.dp).padding(top = 30.dp),
                    color = Tinta.grisTexto, fontSize = 15.sp, textAlign = TextAlign.Center)
            }
        }
        // The source footer is added only when vm.fuente is present.
        vm.fuente?.let { item { EsquiDirectorioPie(it, modifier = Modifier.padding(horizontal = 20.dp).padding(top = 6.dp)) } }
    } else if (vm != null) {
        // A VM that exists but is not marked available shows its own text, or a default sentence,
        // with the web link.
        item { EsquiDirectorioSinPantalla(vm.texto ?: t("Aún no tengo los eventos de esta estación."), t("Ver la web de la estación"), web) }
    } else if (error.value != null) {
        // Reached only when no VM is cached and the load stored an error message.
        itemSinPantalla(t, web, error)
    } else {
        // Cargando.
        item { EsquiDirectorioCargando() }
    }
}

// Lectores y escritores del estado del formulario de eventos.
internal fun formularioNombre(state: MutableState<String>): String = state.value

internal fun formularioSegundoTexto(state: MutableState<String>): String = state.value

internal fun formularioFechaInicio(state: MutableState<LocalDate>): LocalDate = state.value

internal fun formularioFechaFin(state: MutableState<LocalDate>): LocalDate = state.value

internal fun formularioTodoElDia(state: MutableState<Boolean>): Boolean = state.value

private fun formularioSetTodoElDia(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

internal fun formularioHoraInicio(state: MutableState<LocalTime>): LocalTime = state.value

internal fun formularioHoraFin(state: MutableState<LocalTime>): LocalTime = state.value

internal fun formularioLugar(state: MutableState<String>): String = state.value

internal fun formularioValores(state: MutableState<List<Double>>): List<Double> = state.value

internal fun formularioCuartoTexto(state: MutableState<String>): String = state.value

internal fun formularioQuintoTexto(state: MutableState<String>): String = state.value

private fun formularioError(state: MutableState<String>): String = state.value

private fun formularioSeptimoTexto(state: MutableState<String>): String = state.value

private fun formularioEnviando(state: MutableState<Boolean>): Boolean = state.value

internal fun formularioSetEnviando(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

private fun formularioSetError(state: MutableState<String?>, valor: String?) {
    state.value = valor
}

private fun formularioOctavoTexto(state: MutableState<String>): String = state.value

private fun formularioNovenoTexto(state: MutableState<String>): String = state.value

private fun formularioTercerIndicador(state: MutableState<Boolean>): Boolean = state.value

private fun formularioSetTercerIndicador(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

/** Epoch-millis de una fecha civil a la hora dada (12:00 por defecto). */
internal fun formularioMs(zone: ZoneId, fecha: LocalDate, hora: LocalTime = LocalTime.NOON): Long =
    fecha.atTime(hora).atZone(zone).toInstant().toEpochMilli()

/** Enviar el formulario: valida y, si no hay error ni otro envío en curso, lanza el envío. */
private fun formularioEnviar(
    traducir: (String) -> String,
    scope: CoroutineScope,
    nombre: MutableState<String>,
    lugar: MutableState<String>,
    fechaInicio: MutableState<LocalDate>,
    zone: ZoneId,
    fechaFin: MutableState<LocalDate>,
    todoElDia: MutableState<Boolean>,
    horaInicio: MutableState<LocalTime>,
    horaFin: MutableState<LocalTime>,
    error: MutableState<String?>,
    enviando: MutableState<Boolean>,
    uid: String,
    onDismiss: () -> Unit,
    punto: MutableState<List<Double>?>,
    descripcion: MutableState<String>,
    web: MutableState<String>,
    contacto: MutableState<String>,
    gracias: MutableState<String?>,
) {
    val fallo = EsquiEventosLogica.error(
        formularioNombre(nombre), formularioLugar(lugar),
        formularioMs(zone, formularioFechaInicio(fechaInicio)),
        formularioMs(zone, formularioFechaFin(fechaFin)),
        formularioTodoElDia(todoElDia),
        formularioMs(zone, formularioFechaInicio(fechaInicio), formularioHoraInicio(horaInicio)),
        formularioMs(zone, formularioFechaFin(fechaFin), formularioHoraFin(horaFin)),
    )
    if (fallo != null) {
        // The returned key is translated and stored as the error, and nothing is sent.
        formularioSetError(error, traducir(fallo))
    } else if (!formularioEnviando(enviando)) {
        // The flag is set synchronously before launching, so a second tap that arrives before the
        // coroutine starts is dropped.
        formularioSetEnviando(enviando, true)
        // The send reads the state again when it runs; it stores the thanks or the error and
        // clears the in-flight flag itself.
        scope.launch {
            // The MutableState objects are passed, not their values, so the send reads whatever
            // the fields hold when it runs and writes its results back into them.
            enviarFormulario(uid, traducir, onDismiss, nombre, fechaInicio, zone, fechaFin, todoElDia, horaInicio, horaFin,
                lugar, punto, descripcion, web, contacto, gracias, error, enviando)
        }
    }
}

// Texto del botón de salida del formulario: "Cancelar" al crear, "Cerrar" al editar.
@Composable
private fun RowScope.BotonCancelarCerrar(t: (String) -> String, editando: MutableState<String?>) {
    // Shows «Cerrar» once the state passed as editando is non-null; at its only call that state is
    // the sent confirmation.
    Text(t(if (editando.value == null) "Cancelar" else "Cerrar"), color = Tinta.turquesa, fontSize = 17.sp)
}

@Composable
private fun CampoLugarYMapa(
    t: (String) -> String,
    lugar: MutableState<String>,
    coords: MutableState<List<Double>?>,
    mostrarMapa: MutableState<Boolean>,
) {
    // A single-line free-text place, written straight into lugar on each change.
    OutlinedTextField(
        value = lugar.value, onValueChange = { lugar.value = it },
        label = { Text(t("Pista, zona o sitio de la estación")) },
        modifier = Modifier.fillMaxWidth(), singleLine = true,
    )
    // The link text reports whether a point is set; tapping it raises mostrarMapa, which shows
    // EsquiEventosElegirPunto over the form.
    Text(
        t(if (coords.value == null) "Marcar en el mapa (opcional)" else "Punto marcado · cambiar"),
        color = Tinta.turquesa, fontSize = 16.sp,
        modifier = Modifier.clickable { mostrarMapa.value = true }.padding(vertical = 6.dp),
    )
}

// Sección con título y tarjeta.
@Composable
private fun Seccion(t: String, c: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Kotlin's uppercase() is locale-independent, so section titles look the same on every
        // device language.
        Text(t.uppercase(), color = Tinta.grisTexto, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 4.dp))
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                .background(Tinta.tarjeta).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { c() }
    }
}

// Etiqueta con el valor a la derecha.
@Composable
private fun FilaElegir(etiqueta: String, valor: String, onClick: () -> Unit) {
    // The whole row is tappable, not only the value chip.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(etiqueta, color = Tinta.negro, fontSize = 16.sp, modifier = Modifier.weight(1f))
        // The value chip shows the raw toString text, for example "10:00" for LocalTime.of(10, 0).
        Text(valor, color = Tinta.negro, fontSize = 16.sp,
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .background(Tinta.negro.copy(alpha = 0.06f)).padding(horizontal = 10.dp, vertical = 6.dp))
    }
}

// Under Robolectric the interactive map is replaced by a static drawing.
private val enRobolectricEventos: Boolean
    get() = Build.FINGERPRINT == "robolectric"

/** Selector de punto en el mapa. */
@Composable
fun EsquiEventosElegirPunto(
    inicial: List<Double>?,
    cerrar: () -> Unit,
    listo: (List<Double>?) -> Unit,
) {
    val traductor = esquiDirectorioTraductor()
    // A local copy that starts from inicial; the caller sees a change only when «Listo» is
    // pressed.
    var punto by remember { mutableStateOf(inicial) }
    Box(modifier = Modifier.fillMaxSize().background(Tinta.papel), contentAlignment = Alignment.TopStart) {
        // The static drawing shows the chosen point as one marker built from punto[0] and
        // punto[1].
        if (enRobolectricEventos) {
            MapaDibujado(
                Modifier.fillMaxSize(),
                emptyList(),
                listOfNotNull(
                    punto?.let { MarcaMapa(it[0], it[1], EsquiDirectorioEstilo.moradoEventos, 9f) },
                ),
                listOf(37.06 to -3.42, 37.10 to -3.36),
            )
        } else {
            // Each tap on the map replaces punto; MapaElegir paints the marker itself, so the map
            // is not rebuilt.
            MapaElegir(punto) { punto = it }
        }
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp).esquiDirectorioCristal(RoundedCornerShape(20.dp)).padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancelling drops any point tapped here and leaves the caller's value as it was.
            TextButton(onClick = cerrar) { Text(traductor("Cancelar"), color = Tinta.turquesa) }
            Text(traductor("Toca dónde es"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, color = Tinta.negro, modifier = Modifier.weight(1f))
            // Returns the current point, which is null when nothing was tapped and inicial was
            // null.
            TextButton(onClick = { listo(punto) }) {
                Text(traductor("Listo"), fontWeight = FontWeight.SemiBold, color = Tinta.turquesa)
            }
        }
    }
}
