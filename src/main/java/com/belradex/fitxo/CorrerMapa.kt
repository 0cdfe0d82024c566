/*
 * Shows a full-screen map dialog where the user explores, plans a route over streets or in
 * straight lines, or measures distances, and then starts navigation or saves the route.
 * MapaCompletoGps wraps ContenidoMapaCompleto in an edge-to-edge Dialog. The content keeps one
 * remembered PlanRutaGps and bumps the counter `cambios` after every change to it, because reading
 * that counter is what redraws the screen. Map taps add points, and each segment index that comes
 * back is sent to the local pedirCalles, which fetches street geometry on the IO dispatcher and
 * keeps it only if that segment is unchanged. The mode (null, "planificar" or "medir") picks the
 * bottom card, and saving goes through a name dialog that thins very long traces before calling
 * GpsGrabadora.guardarRuta.
 */
package com.belradex.fitxo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Mapa a pantalla completa para explorar, planificar o medir rutas. */
@Composable
fun MapaCompletoGps(
    tipo: String,
    valor: Double?,
    /** "medir" o "planificar" → la pantalla abre en ese modo.
     *  "buscar" → abre con el buscador de sitios. null → solo el mapa. */
    modoInicial: String? = null,
    cerrar: () -> Unit,
    /** Se llama cuando se ha guardado una ruta. */
    guardada: () -> Unit,
) {
    // The back gesture or a tap outside the dialog calls cerrar, the same callback as the X
    // button, so every way out is handled by the caller.
    Dialog(
        onDismissRequest = cerrar,
        // Pantalla completa: todo el ancho y bajo las barras de sistema.
        // Los insets se aplican a mano en la barra superior y la tarjeta
        // inferior.
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        )
    ) { ContenidoMapaCompleto(tipo, valor, modoInicial, cerrar, guardada) }
}

/**
 * All state below is built with remember and no keys, so planInicial, modoInicial and tipo only
 * shape the plan and mode on the first composition; new argument values later do not reset them.
 */
@Composable
fun ContenidoMapaCompleto(
    tipo: String,
    valor: Double?,
    modoInicial: String?,
    cerrar: () -> Unit,
    guardada: () -> Unit,
    planInicial: PlanRutaGps? = null,
) {
    val ctx = LocalContext.current
    // `en` picks English text over Spanish for every label on this screen.
    val en = Idioma.en(ctx)
    val deporte = colorDeporteGps(tipo)
    // The miles flag is read on each composition, so the distance labels follow the setting.
    val unidades = UnidadesGps(GpsGrabadora.millas(ctx))
    // se lee para recomponer cuando cambia la grabación
    GpsGrabadora.version.intValue
    // grab is null when there is no recording; each use below checks it.
    val grab = GpsGrabadora.g
    // pos is null until there is a location fix: then there is no blue marker, no follow target
    // and no start point when a site is picked.
    val pos = GpsGrabadora.posicion.value

    // null o "buscar" arrancan explorando; cualquier otro valor es el modo.
    var modo by remember {
        // Only null and "buscar" give explore mode; "medir" gives the measure card and any other
        // string gives the planning card, since the card only tests for "medir".
        mutableStateOf(if (modoInicial == null || modoInicial == "buscar") null else modoInicial)
    }
    /** Nombre del sitio al que se va (si se llegó buscándolo): se pasa
     *  a la navegación. */
    var destinoNombre by remember { mutableStateOf<String?>(null) }
    /** Puntos a encuadrar tras elegir un sitio en el buscador. */
    var encajeSitio by remember { mutableStateOf(emptyList<Pair<Double, Double>>()) }
    /** En modo medir el plan arranca en línea recta. */
    val plan = remember { planInicial ?: PlanRutaGps(tipo, modoInicial != "medir") }
    // Handlers that change plan increment this counter afterwards; the bare read of `cambios`
    // further down subscribes this composable, so the screen redraws with the new points and
    // distance.
    var cambios by remember { mutableIntStateOf(0) }
    /** El mapa sigue tu posición (de entrada, solo si se está grabando). */
    var seguir by remember { mutableStateOf(grab?.estado == EstadoGps.GRABANDO) }
    // True while the route-name dialog is open.
    var mostrarGuardar by remember { mutableStateOf(false) }
    // True from the Save tap until guardarRuta returns; it disables the save button and changes
    // its label.
    var guardando by remember { mutableStateOf(false) }
    // Save error shown at the bottom of the card; it is cleared when a new save starts.
    var errorGuardar by remember { mutableStateOf<String?>(null) }
    /** Índice devuelto por idaYVuelta(): mientras no sea null no se
     *  ofrece otra ida y vuelta. */
    var idaVueltaDesde by remember { mutableStateOf<Int?>(null) }
    // This scope is cancelled when the content leaves composition, so street requests and saves
    // still running when the map closes are dropped.
    val scope = rememberCoroutineScope()

    // Asks for the street geometry of segment i. The two-argument pedirCalles(tramo, tipo) inside
    // is another function, chosen by its signature, so this is not recursion.
    fun pedirCalles(i: Int) {
        // An index past the end of the segment list does nothing.
        val tramo = plan.tramos.getOrNull(i) ?: return
        scope.launch {
            // The street lookup runs on the IO dispatcher; the rest of the coroutine resumes on
            // the scope's dispatcher.
            val pts = withContext(Dispatchers.IO) {
                pedirCalles(tramo, tipo)
            }
            // Drops stale answers: if undo, clear or a new plan replaced or removed segment i
            // while waiting, the segment there no longer equals tramo. For example, undoing the
            // third point before its reply leaves getOrNull(2) null, so the result is ignored.
            if (plan.tramos.getOrNull(i) != tramo) return@launch
            // Stores the fetched points for segment i, then bumps the counter so the new line is
            // drawn.
            plan.calculado(i, pts)
            cambios++
        }
    }

    // Starts a fresh street plan from the current position to the picked site and switches to
    // planning mode. Following stops so the map can frame the route.
    fun irAlSitio(sitio: SitioGps) {
        plan.borrar()
        plan.porCalles = true
        idaVueltaDesde = null
        seguir = false
        destinoNombre = sitio.nombre
        modo = "planificar"
        // Punto de salida = tu ubicación actual
        val desde = pos?.let { it.lat to it.lon }
        // With no fix there is no start point, and the site becomes the plan's only point.
        if (desde != null) plan.anadir(desde)?.let { pedirCalles(it) }
        // Each point whose anadir call returns a segment index gets that segment requested by
        // streets.
        plan.anadir(sitio.lat to sitio.lon)?.let { pedirCalles(it) }
        // Holds both ends when there is a fix, or only the site otherwise.
        val extremos = listOfNotNull(desde, sitio.lat to sitio.lon)
        // Con un solo punto se encuadra una caja pequeña alrededor del sitio
        encajeSitio = if (extremos.size == 1) listOf(
            sitio.lat - 0.004 to sitio.lon - 0.004,
            sitio.lat + 0.004 to sitio.lon + 0.004,
        ) else extremos
        // Redraws with the new plan, mode and framing in one step.
        cambios++
    }

    // se lee para recomponer con cada cambio del plan
    cambios

    /** Solo planificando o midiendo: cada toque añade un punto y, si
     *  queda un tramo por calcular, se pide. */
    val onMapaTap: ((Double, Double) -> Unit)? = if (modo != null) ({ lat, lon ->
        seguir = false
        val idx = plan.anadir(lat to lon)
        if (idx != null) pedirCalles(idx)
        cambios++
    }) else null

    // Everything is stacked in this box: the map fills it, the top bar sits over it and the bottom
    // card is aligned to the bottom.
    Box(Modifier.fillMaxSize().background(Color(0xFFEDEBE4))) {
        // The plan's trace is worked out once per composition and shared by the purple line and
        // the "Go now" action.
        val trazado = plan.trazado()
        // ── lo que se dibuja: ruta fantasma, grabación en curso y plan
        val capas = buildList {
            // A line needs at least two points, so a ghost route, recording or plan with a single
            // point is not drawn.
            if (GpsGrabadora.rutaFantasma.size > 1)
                add(LineaMapa(GpsGrabadora.rutaFantasma, Color.Gray, 8f, 0.55f))
            grab?.ruta?.let { if (it.size > 1) add(LineaMapa(it, deporte, 6f)) }
            if (trazado.size > 1)
                add(LineaMapa(
                    trazado,
                    // medir y planificar se pintan con colores distintos
                    if (modo == "medir") Color(0xFF5856D6) else Color(0xFF7B5CF0),
                    6f, 0.9f,
                ))
        }
        // Markers are the plan points (the first in green, the rest in purple) and, when known,
        // the current position in blue, drawn larger at 8 against 6.
        val marcas = buildList {
            // primer punto en verde, el resto en morado; tu posición en azul
            plan.puntos.forEachIndexed { i, (lat, lon) ->
                add(MarcaMapa(lat, lon, Color(if (i == 0) 0xFF34C759 else 0xFF7B5CF0), 6f))
            }
            pos?.let { add(MarcaMapa(it.lat, it.lon, Color(0xFF007AFF), 8f)) }
        }
        // Encuadre inicial: la ruta fantasma, si no la grabación, si no
        // el plan y, si no, tu posición.
        val encajeRuta = remember {
            // Remembered without keys, so the starting frame is chosen once. For example, with no
            // ghost route but a recording, the recording frames the map; with neither and no plan,
            // only the current position is used.
            GpsGrabadora.rutaFantasma
                .ifEmpty { grab?.ruta ?: emptyList() }
                .ifEmpty { plan.trazado() }
                .ifEmpty { listOfNotNull(pos?.let { it.lat to it.lon }) }
        }
        // Incremented by the location button, so MapaGps gets a new centrar value on every press,
        // even when following was already on.
        var recentrar by remember { mutableIntStateOf(0) }
        // seguir is only passed as coordinates while following is on and there is a fix; a drag
        // turns following off. After a site is picked, encajeSitio replaces both the frame and the
        // key "completo".
        MapaGps(
            modifier = Modifier.fillMaxSize(),
            lineas = capas,
            marcas = marcas,
            seguir = if (seguir && pos != null) pos.lat to pos.lon else null,
            encuadre = encajeSitio.ifEmpty { encajeRuta },
            clave = encajeSitio.ifEmpty { "completo" },
            margenInferior = 220,
            alTocar = onMapaTap,
            fotos = true,
            centrar = recentrar,
            alArrastrar = { seguir = false },
        )

        // ── barra superior a lo ancho: X · buscador · botones del mapa ──
        Row(
            Modifier.fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Closes the whole map, whatever the mode.
            CirculoGps(Icons.Filled.Close, onClick = cerrar)

            // ── buscador: al elegir un sitio se planifica la ruta desde
            // tu posición hasta él ──
            BarraBuscarSitioGps(
                enfocar = modoInicial == "buscar",
                cerca = pos?.let { it.lat to it.lon },
                elegir = { irAlSitio(it) },
                modifier = Modifier.weight(1f),
            )

            // Column of map buttons at the right of the search bar.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // ── mi ubicación: vuelve a seguir tu posición y recentra ───
                CirculoGps(Icons.Filled.MyLocation,
                    color = if (seguir) deporte else Tinta.negro,
                ) {
                    // Turns following back on; the button takes the sport colour while following.
                    seguir = true
                    recentrar++
                }
                // ── capas ─────────────────────
                BotonCapasGps()
                // ── 3D con el color de tu deporte ──
                Boton3DGps(deporte)
            }
        }

        // ── tarjeta inferior sobre el mapa ───
        Column(
            Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(12.dp)
                .shadow(12.dp, RoundedCornerShape(24.dp), ambientColor = Color(0x26000000), spotColor = Color(0x26000000))
                .clip(RoundedCornerShape(24.dp)).background(Color.White.copy(alpha = 0.95f))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Explore mode: live figures when recording, plus the entries into planning and
            // measuring.
            if (modo == null) {
                // ── 1 · explorar: stats en vivo + planificar/medir ──
                if (grab != null && (grab.estado == EstadoGps.GRABANDO
                        || grab.estado == EstadoGps.PAUSADO)) {
                    // Shown only while recording or paused, as distance in the chosen units and
                    // elapsed time.
                    Text("${grab.km(en)} ${unidades.etiquetaDistancia} · ${CifrasGps.reloj(grab.segundos)}",
                        modifier = Modifier.fillMaxWidth(), fontSize = 20.sp,
                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
                Row(Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Planning starts from an empty plan by streets and forgets any destination or
                    // out-and-back.
                    PastillaGps(
                        if (en) "Plan a route" else "Planificar ruta",
                        false, Icons.Filled.Route,
                    ) {
                        plan.borrar()
                        plan.porCalles = true
                        idaVueltaDesde = null
                        destinoNombre = null
                        modo = "planificar"; cambios++
                    }
                    // Measuring also starts empty, but in straight lines, so taps cause no street
                    // requests.
                    PastillaGps(
                        texto = if (en) "Measure" else "Medir",
                        activo = false, icono = Icons.Filled.Straighten,
                    ) {
                        plan.borrar()
                        plan.porCalles = false
                        idaVueltaDesde = null
                        destinoNombre = null
                        modo = "medir"; cambios++
                    }
                }
                Text(
                    if (en) "Plan a route by tapping the map, or measure the distance between points."
                    else "Planifica una ruta tocando el mapa, o mide la distancia entre puntos.",
                    color = Tinta.grisTexto, fontSize = 12.sp,
                )
            } else {
                // ── planificando o midiendo ──
                val esMedir = modo == "medir"
                // Header row: mode title and distance on the left, the progress spinner and the X
                // on the right.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (esMedir) { if (en) "MEASURE" else "MEDIR" }
                            else { if (en) "PLAN A ROUTE" else "PLANIFICAR RUTA" },
                            color = Tinta.grisTexto, fontSize = 12.sp,
                            fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                        )
                        Row(verticalAlignment = Alignment.Bottom) {
                            // Total plan distance, formatted in the user's units.
                            Text(PlanRutaGps.texto(plan.metros, unidades, en), color = Tinta.negro,
                                fontSize = 26.sp, fontWeight = FontWeight.Bold)
                            if (!esMedir && plan.metros > 0) {
                                // The time estimate depends on the sport and `valor`; it is shown
                                // only when planning with a distance above zero.
                                val seg = PlanRutaGps.segundos(plan.metros, tipo, valor)
                                Text(
                                    "  ~" + HablaGuia.tiempoPantalla(seg),
                                    color = Tinta.grisTexto, fontSize = 14.sp,
                                    modifier = Modifier.padding(bottom = 4.dp),
                                )
                            }
                        }
                    }
                    // Spinner while the plan reports that segments are still being worked out.
                    if (plan.calculando) {
                        CircularProgressIndicator(Modifier.size(20.dp),
                            color = deporte, strokeWidth = 2.dp)
                    }
                    Icon(Icons.Filled.Close, null,
                        modifier = Modifier.size(30.dp)
                            .clip(RoundedCornerShape(50))
                            .clickable {
                                // Leaving the mode also clears the plan, so going back to explore
                                // drops all points.
                                modo = null
                                plan.borrar()
                                cambios++
                            }
                            .padding(4.dp),
                        tint = Tinta.grisTexto)
                }
                // Hint shown only while the plan has no points.
                if (plan.puntos.isEmpty()) {
                    Text(
                        if (en) "Tap the map to add points." else "Toca el mapa para poner los puntos.",
                        color = Tinta.grisTexto, fontSize = 13.sp,
                    )
                }
                // The streets or straight-line choice is offered only when planning; measuring
                // keeps its mode.
                if (!esMedir) {
                    BarraSeleccion(
                        opciones = listOf(
                            if (en) "Streets" else "Por calles",
                            if (en) "Straight line" else "Línea recta",
                        ),
                        seleccionada = if (plan.porCalles) 0 else 1,
                    ) {
                        // Option 0 is streets and option 1 is straight line.
                        plan.porCalles = it == 0
                        // Al volver a "por calles" se piden los tramos que
                        // aún van en línea recta.
                        if (plan.porCalles) {
                            // Only segments still drawn straight are requested; ones already
                            // worked out are kept.
                            plan.sinCalcular().forEach { pedirCalles(it) }
                        }
                        cambios++
                    }
                }
                // ── acciones rápidas ────────────────────────────────
                Row(Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Undo removes the last point and allows a new out-and-back, since the saved
                    // index may no longer fit the points.
                    AccionMapa(Icons.AutoMirrored.Filled.Undo,
                        if (en) "Undo" else "Deshacer",
                        plan.puntos.isNotEmpty()) {
                        plan.deshacer()
                        idaVueltaDesde = null
                        cambios++
                    }
                    // Clear also forgets the destination name that navigation would be given.
                    AccionMapa(Icons.Filled.DeleteOutline,
                        if (en) "Clear" else "Borrar",
                        plan.puntos.isNotEmpty()) {
                        plan.borrar()
                        idaVueltaDesde = null
                        destinoNombre = null
                        cambios++
                    }
                    // Out-and-back needs at least two points and is offered once; idaYVuelta
                    // returns the index where the return leg starts, and that index is later
                    // stored with the saved route.
                    if (!esMedir) {
                        AccionMapa(Icons.Filled.SyncAlt,
                            if (en) "Out and back" else "Ida y vuelta",
                            plan.puntos.size >= 2 && idaVueltaDesde == null) {
                            idaVueltaDesde = plan.idaYVuelta()
                            // When planning by streets, the added return segments are requested
                            // like any others.
                            if (plan.porCalles) plan.sinCalcular().forEach { pedirCalles(it) }
                            cambios++
                        }
                    }
                }

                // Go and Save need at least two points and no segment still being worked out, so
                // the trace they use is complete.
                val puedePlanear = plan.puntos.size >= 2 && !plan.calculando

                // ── CTA principal: depende del modo ─────────────────
                if (esMedir) {
                    // In measure mode the main button switches to planning and keeps the points;
                    // porCalles stays false, so the route stays straight until the selector is
                    // changed.
                    BotonGrandeMapa(
                        if (en) "Create route" else "Crear ruta",
                        Icons.Filled.Route, deporte, puntos = plan.puntos.size >= 2,
                    ) {
                        modo = "planificar"; cambios++
                    }
                } else {
                    // Guardar o "ir ahora"
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top) {
                        BotonGrandeMapa(
                            label = if (en) "Go now" else "Ir ahora",
                            icono = Icons.Filled.Navigation, color = deporte,
                            puntos = puedePlanear, modifier = Modifier.weight(1f),
                        ) {
                            // Starts navigation along this composition's trace with the
                            // destination name, if any, then closes the map.
                            GpsGrabadora.irA(ctx, trazado, destinoNombre)
                            cerrar()
                        }
                        // Saving only opens the name dialog; the actual save runs from its confirm
                        // button.
                        BotonGrandeMapa(
                            label = if (guardando) { if (en) "Saving…" else "Guardando…" }
                                else { if (en) "Save route" else "Guardar ruta" },
                            icono = Icons.Filled.Save,
                            color = Tinta.botonNegro, puntos = puedePlanear && !guardando,
                            modifier = Modifier.weight(1f),
                        ) { mostrarGuardar = true }
                    }
                }

                // Save error from the last failed attempt, in the error colour.
                errorGuardar?.let { Text(it, color = Tinta.mal, fontSize = 12.sp) }
            }
        }
    }

    // The route name is remembered inside this branch, so it is empty each time the dialog opens;
    // typing is cut to 60 characters.
    if (mostrarGuardar) {
        var nombreRuta by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { mostrarGuardar = false },
            confirmButton = {
                TextButton(onClick = {
                    mostrarGuardar = false
                    guardando = true; errorGuardar = null
                    var puntos = plan.trazado()
                    var vuelta = idaVueltaDesde
                    // Las rutas de más de 4000 puntos se aligeran y el
                    // índice de ida y vuelta se recoloca sobre los puntos
                    // que quedan.
                    if (puntos.size > 4000) {
                        // sel holds the indices kept in `puntos` after thinning with tolerance
                        // 2.0. The return index moves to the first kept index at or after it; for
                        // example, with 2500 as the old index and kept indices …2498, 2503…, it
                        // becomes the position of 2503 in sel. If no kept index is that far along,
                        // it becomes null.
                        val sel = Geo.aligerar(puntos, 2.0)
                        vuelta = vuelta?.let { d -> sel.indexOfFirst { it >= d }.takeIf { it >= 0 } }
                        puntos = sel.map { puntos[it] }
                    }
                    scope.launch {
                        // A blank name, after trimming, falls back to "My route" or "Mi ruta".
                        val nombre = nombreRuta.trim().ifEmpty { if (en) "My route" else "Mi ruta" }
                        val ok = GpsGrabadora.guardarRuta(tipo, nombre, puntos, vuelta)
                        // The saving flag is cleared before the result is checked, so the button
                        // works again after a failure.
                        guardando = false
                        if (ok) {
                            // On success the caller is told first, then the map closes.
                            guardada()
                            cerrar()
                        } else {
                            errorGuardar = if (en) "Couldn't save the route." else "No se pudo guardar la ruta."
                        }
                    }
                }) { Text(if (en) "Save" else "Guardar") }
            },
            dismissButton = {
                TextButton(onClick = { mostrarGuardar = false }) {
                    Text(if (en) "Cancel" else "Cancelar")
                }
            },
            title = { Text(if (en) "Route name" else "Nombre de la ruta") },
            text = {
                OutlinedTextField(value = nombreRuta,
                    onValueChange = { nombreRuta = it.take(60) },
                    label = { Text(if (en) "My route" else "Mi ruta") },
                    singleLine = true)
            },
        )
    }
}

/**
 * Small pill action; `puntos` is its enabled flag: when false it ignores clicks and greys its icon
 * and text.
 */
@Composable
private fun AccionMapa(
    icono: ImageVector, texto: String, puntos: Boolean, onClick: () -> Unit,
) {
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(Color(0xFFEFEFF1))
            .clickable(enabled = puntos, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icono, null, Modifier.size(16.dp),
            tint = if (puntos) Tinta.negro else Tinta.gris)
        Text(" $texto", color = if (puntos) Tinta.negro else Tinta.gris,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Large pill button; when `puntos` is false the click is disabled and the background drops to 40%
 * alpha. It fills the width by default, while rows pass a weight so two buttons share the space.
 */
@Composable
private fun BotonGrandeMapa(
    label: String, icono: ImageVector, color: Color, puntos: Boolean,
    modifier: Modifier = Modifier.fillMaxWidth(), onClick: () -> Unit,
) {
    Row(
        modifier.height(50.dp).clip(RoundedCornerShape(50))
            .background(if (puntos) color else color.copy(alpha = 0.4f))
            .clickable(enabled = puntos, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icono, null, Modifier.size(18.dp), tint = Color.White)
        // One line only, with an ellipsis, so a long label cannot grow the fixed 50 dp height.
        Text("  $label", color = Color.White,
            fontSize = 16.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
