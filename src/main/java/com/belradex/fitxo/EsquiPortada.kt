/*
 * Builds the ski home screen and routes the ski-station paths to their screens.
 * EsquiPortadaPantalla owns the state: it restores a saved view, loads the home data from the
 * network and falls back to a stored copy, and defines the callbacks for opening, marking and
 * voting on stations. Marking and voting change local state first and roll back if the remote call
 * fails. EsquiPortadaContenido receives the state holders and callbacks, chooses one of five views
 * (not available, list, one station, error, loading) and composes the private pieces below. When
 * voto is true, leaving the screen stores the view again unless the exit came from back.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.ThumbUpOffAlt
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base route of the ski home. It is the key under which the view is remembered and restored, and
 * it is the only route without a suffix that esRutaEsquiEstacion accepts.
 */
const val RUTA_ESQUI = "/entrenar/esqui"

/** Portada de las estaciones de esquí: la estación elegida, mi estación y la
 *  lista de estaciones con sus votos. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EsquiPortadaPantalla(
    nav: Navegador,
    datosIniciales: EsquiPortadaDatos? = null,
    enListaInicial: Boolean? = null,
    voto: Boolean = true,
    fecha: Long? = null,
) {
    val ctx = LocalContext.current
    // Runs on every recomposition, so the shared language flag follows the context's current
    // language before the content below is composed.
    EsquiEstacionTextos.ingles = Idioma.en(ctx)
    val alcance = rememberCoroutineScope()
    val haptica = LocalHapticFeedback.current
    // La vista guardada al salir, para que el atrás la restaure.
    val memoria = remember { if (voto) EsquiEstacionDatos.recuerdo<RecuerdoPortada>(RUTA_ESQUI) else null }
    // A remembered view wins over datosIniciales. Null here means nothing is loaded yet, which
    // shows the loading view until the network or the stored copy fills it.
    val datosEstado = remember { mutableStateOf(memoria?.datos ?: datosIniciales) }
    var datos by datosEstado
    val falloEstado = remember { mutableStateOf<String?>(null) }
    var fallo by falloEstado
    // Ficha elegida; si es null se muestra la ficha de los datos.
    var elegida by remember { mutableStateOf(memoria?.elegida) }
    // Null means "not decided yet". The load, the copy fallback or the LaunchedEffect on datos
    // settles it with empezarEnLista. True shows the station list and false shows one station.
    val enListaEstado = remember { mutableStateOf(memoria?.enLista ?: enListaInicial) }
    var enLista by enListaEstado
    // True only when the station view was opened from the list, so back returns to the list
    // instead of leaving the screen.
    var atrasLista by remember { mutableStateOf(memoria?.atrasALista ?: false) }
    // Extras belong to the card currently shown. They are reset to an empty EsquiEstacionExtras
    // whenever a different ficha is chosen, so links from the previous station are not shown.
    val extrasEstado = remember { mutableStateOf(memoria?.extras ?: EsquiEstacionExtras()) }
    var extras by extrasEstado
    // The station marked as mine comes from the remembered view first. Otherwise, in voting mode
    // it is read from local storage, and without voting it is taken from the initial data.
    val miIdEstado = remember {
        mutableStateOf(
            memoria?.mia ?: when {
                voto -> EsquiEstacionDatos.miEstacionGuardada(ctx)
                else -> datosIniciales?.miEstacion?.id
            },
        )
    }
    var miId by miIdEstado
    // True while a mark request is in flight. The network load checks it so the server's value
    // does not overwrite the user's pending choice. It also disables the suggestion's "Sí" button.
    val marcandoEstado = remember { mutableStateOf(false) }
    var marcando by marcandoEstado
    var solicitarCriterios by remember { mutableStateOf(false) }
    // Votos propios aún no reflejados en los datos: id de estación → votada.
    val votos = remember { mutableStateMapOf<String, Boolean>() }
    // Estaciones con un voto en camino.
    val votando = remember { mutableStateMapOf<String, Boolean>() }
    // Station whose "coming soon" detail sheet is open; null keeps the sheet closed.
    var abierta by remember { mutableStateOf<EsquiPortadaDatos.EstacionLista?>(null) }
    val solicitarEstado = remember { mutableStateOf(false) }
    var solicitar by solicitarEstado
    // Message shown by the aviso on the snow background. Voting writes a confirmation here, and a
    // failed mark writes the error.
    val textoVotoEstado = remember { mutableStateOf<String?>(null) }
    var textoVoto by textoVotoEstado
    // La sugerencia descartada en esta visita.
    val sugerenciaVista = remember { mutableStateOf(false) }
    // Scroll offset comes back from the remembered view, so a return restores the position as well
    // as the data.
    val scrollState = rememberScrollState(memoria?.desplazado ?: 0)
    // Se marca al salir con el atrás; entonces no se guarda la vista.
    val sinRecuerdo = remember { booleanArrayOf(false) }

    // Al salir de la pantalla guardo la vista —datos, selección y scroll—.
    DisposableEffect(Unit) {
        // The delegated vars read their MutableState at dispose time, so the values saved are the
        // latest ones, not the ones from the first composition.
        onDispose {
            if (voto && !sinRecuerdo[0]) {
                EsquiEstacionDatos.recordar(
                    RUTA_ESQUI,
                    RecuerdoPortada(
                        datos = datos,
                        elegida = elegida,
                        enLista = enLista,
                        atrasALista = atrasLista,
                        extras = extras,
                        mia = miId,
                        desplazado = scrollState.value,
                    ),
                )
            }
        }
    }

    // An explicitly chosen ficha overrides the data's own. If elegida is null, the loaded ficha is
    // shown, and if both are null no station is derived.
    val ficha = elegida ?: datos?.ficha
    val estacion = EsquiEstacionLogica.estacionDeFicha(ficha)
    // Finds the list entry matching the shown ficha. When found, it feeds the "make it mine"
    // button in the single-station view.
    val estacionLista = EsquiPortadaLogica.estacionDeFicha(datos, ficha)

    // La portada se pide con «dónde estoy»; sin conexión se usa la copia guardada.
    if (voto) {
        // Keyed on Unit, so it runs once per entry into composition, not on each recomposition.
        LaunchedEffect(Unit) {
            // A null position is passed as two nulls, and the route is then built without
            // coordinates.
            val pos = EsquiEstacionDatos.dondeEstas(ctx)
            try {
                val json = Red.get(EsquiPortadaLogica.rutaPortada(pos?.first, pos?.second))
                val cargada = EsquiPortadaDatos.de(json)
                // The raw JSON is stored on the IO dispatcher only after it has parsed, so a
                // response that fails to parse never replaces the stored copy.
                withContext(Dispatchers.IO) { esquiPortadaGuardarCopia(ctx, json) }
                datos = cargada
                fallo = null
                // Pending votes are dropped once fresh data arrives, so tiles fall back to each
                // station's votada. They are kept while any vote is in flight so that tile does
                // not flip back before its request ends.
                if (votando.isEmpty()) {
                    votos.clear()
                }
                // The server's "mine" is adopted and persisted only when no local mark is pending.
                // Otherwise a slow load could undo what the user just tapped.
                if (cargada.tieneMiEstacion && !marcando) {
                    miId = cargada.miEstacion?.id
                    EsquiEstacionDatos.guardarMiEstacion(ctx, miId)
                }
                if (enLista == null) {
                    enLista = EsquiPortadaLogica.empezarEnLista(miId, cargada.estaciones)
                }
            } catch (e: Exception) {
                // Any exception in the request, the parsing or the save leads here. The stored
                // copy is read on IO and parsed only if it exists.
                val copia = withContext(Dispatchers.IO) { esquiPortadaLeerCopia(ctx) }
                val guardada = copia?.let { EsquiPortadaDatos.de(it) }
                // The copy is used only when nothing is shown yet. A remembered view or initial
                // data is kept as it is instead of being replaced by older stored data.
                if (datos == null && guardada != null) {
                    datos = guardada
                    // Si mi estación ya tiene ficha propia, la muestro.
                    val id = miId
                    if (id != null) {
                        // Takes the first entry with my id that is not "coming soon". A pronto
                        // station has no ficha to show even if one is listed.
                        val yaJugada = guardada.estaciones.firstOrNull { it.id == id && !it.pronto }
                        val fichaJugada = yaJugada?.ficha
                        // Set only when it differs from the copy's own ficha. When they are equal,
                        // the null elegida already falls back to that ficha.
                        if (fichaJugada != null && fichaJugada != guardada.ficha) {
                            elegida = fichaJugada
                        }
                    }
                    if (enLista == null) {
                        enLista = EsquiPortadaLogica.empezarEnLista(miId, guardada.estaciones)
                    }
                } else if (datos == null) {
                    fallo = e.message
                }
            }
        }
    }

    // Covers the paths where datos arrives without the load deciding enLista, such as restored or
    // initial data, including voto false where no load runs.
    LaunchedEffect(datos) {
        if (enLista == null && datos != null) {
            enLista = EsquiPortadaLogica.empezarEnLista(miId, datos!!.estaciones)
        }
    }

    // Scrolls to the top because the list and the station view share one scroll state. Without
    // this the list would open at the station view's offset.
    val volverALista: () -> Unit = {
        enLista = true
        atrasLista = false
        alcance.launch { scrollState.scrollTo(0) }
    }

    // Atrás: vuelve a la lista si se llegó desde ella; si no, sale de la pantalla.
    val atras: () -> Unit = {
        if (enLista == false && atrasLista) {
            // Stays on this screen: the user came to the station from the list. Any other back,
            // including from the list itself, marks the exit so the view is not remembered and
            // then navigates away.
            volverALista()
        } else {
            sinRecuerdo[0] = true
            nav.atras()
        }
    }
    // Intercepts the system back with the same logic as the header's back button.
    BackHandler(onBack = atras)

    // Al tocar una estación: sin ficha se abre su detalle; con ficha se muestra.
    val alSeleccionarEstacion: (EsquiPortadaDatos.EstacionLista) -> Unit = { est ->
        haptica.performHapticFeedback(HapticFeedbackType.LongPress)
        val fichaEst = est.ficha
        if (est.pronto || fichaEst == null) {
            // Pronto entries and entries without a ficha have nothing to display in place. They
            // open the bottom sheet with the web link instead.
            abierta = est
        } else {
            // Re-tapping the station already shown keeps its extras and choice. Only the list mode
            // and the scroll change.
            if (fichaEst != ficha) {
                extras = EsquiEstacionExtras()
                // Stored as null when the tapped ficha is the data's own, so the fallback in ficha
                // keeps tracking datos if a reload changes it.
                elegida = fichaEst.takeIf { it != datos?.ficha }
            }
            // Read before enLista is set to false. Reversing these two lines would always store
            // false.
            atrasLista = enLista == true
            enLista = false
            alcance.launch { scrollState.scrollTo(0) }
        }
    }

    // Marcar o desmarcar una estación como mía.
    val alMarcarEstacion: (EsquiPortadaDatos.EstacionLista, Boolean) -> Unit = { est, marcar ->
        val anterior = miId
        marcando = true
        miId = if (marcar) est.id else null
        EsquiEstacionDatos.guardarMiEstacion(ctx, miId)
        val fichaEst = est.ficha
        if (marcar && fichaEst != null && fichaEst != ficha) {
            extras = EsquiEstacionExtras()
            elegida = fichaEst.takeIf { it != datos?.ficha }
        }
        alcance.launch {
            try {
                EsquiEstacionDatos.marcarMiEstacion(est.id, marcar)
            } catch (e: Exception) {
                miId = anterior
                EsquiEstacionDatos.guardarMiEstacion(ctx, anterior)
                textoVoto = e.message
            } finally {
                marcando = false
            }
        }
    }

    // Alterna el voto en local y lo envía; mientras tanto no se admite otro.
    val alternarVoto: (EsquiPortadaDatos.EstacionLista) -> Unit = { e ->
        val antes = votos[e.id] ?: e.votada
        if (antes != null && votando[e.id] != true) {
            val nuevo = !antes
            votando[e.id] = true
            votos[e.id] = nuevo
            textoVoto = EsquiPortadaLogica.textoVoto(nuevo)
            // The vote is sent in the composition's scope, so leaving the screen cancels it.
            // votando is cleared in finally whether the request succeeds or fails.
            alcance.launch {
                try {
                    EsquiEstacionDatos.votar(e.id, nuevo)
                } catch (ex: Exception) {
                    votos[e.id] = antes
                    // On failure the confirmation text is removed, because the vote it announced
                    // did not stick.
                    textoVoto = null
                } finally {
                    votando.remove(e.id)
                }
            }
        }
    }

    // FondoNieve's BoxScope is passed down as this, so the content can place the aviso within the
    // snow background's box.
    EsquiEstacionEstilo {
        FondoNieve {
            // The star of a station toggles it as mine: marking it when it is not, unmarking it
            // when it is.
            EsquiPortadaContenido(
                scrollState, textoVotoEstado, ficha.orEmpty(), alSeleccionarEstacion,
                { e, _ -> alMarcarEstacion(e, miId != e.id) }, alternarVoto, nav, estacion, voto, fecha, ctx,
                estacionLista, haptica, volverALista, atras, datosEstado, enListaEstado, miIdEstado, votos,
                solicitarEstado, extrasEstado, sugerenciaVista, marcandoEstado, falloEstado, this,
            )
        }
    }

    // Detalle de una estación en una hoja inferior.
    val abrir = abierta
    // Copied into a local val so the sheet's lambdas see a stable, non-null station even if
    // abierta changes during dismissal.
    if (abrir != null) {
        ModalBottomSheet(
            onDismissRequest = { abierta = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Tinta.papel,
        ) {
            EsquiEstacionEstilo {
                EsquiPortadaAvisoPronto(
                    estacion = abrir,
                    onWeb = { abrirEsqui(ctx, nav, it) },
                    onVale = { abierta = null },
                )
            }
        }
    }

    // The request-a-station form sheet. The list footer opens it, and both the form's close and a
    // swipe dismissal clear the flag.
    if (solicitar) {
        ModalBottomSheet(
            onDismissRequest = { solicitar = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Tinta.papel,
        ) {
            EsquiEstacionEstilo {
                EsquiPortadaSolicitar({ solicitar = false })
            }
        }
    }
}

/**
 * Draws the home body from the shared state holders. Several parameter names differ from what the
 * caller passes: etiquetaEstaciones gets the shown ficha, onComparte gets the vote toggle,
 * feedbackActivo gets voto, enviandoSolicitudState opens the request sheet, sugMostrarState is the
 * marking flag, and estacionElegidaState holds my station id. The branches are checked in order,
 * so loaded data always wins over an error message.
 */
@Composable
private fun EsquiPortadaContenido(
    scrollState: ScrollState,
    avisoVisto: MutableState<String?>,
    etiquetaEstaciones: String,
    onDetallesEstacion: (EsquiPortadaDatos.EstacionLista) -> Unit,
    onFavorita: (EsquiPortadaDatos.EstacionLista, Boolean) -> Unit,
    onComparte: (EsquiPortadaDatos.EstacionLista) -> Unit,
    navegador: Navegador,
    idEstacion: String?,
    feedbackActivo: Boolean,
    visitaTs: Long?,
    contexto: Context,
    favoritaElegida: EsquiPortadaDatos.EstacionLista?,
    haptic: HapticFeedback,
    onMostrarTodas: () -> Unit,
    onVolver: () -> Unit,
    datosState: MutableState<EsquiPortadaDatos?>,
    mostrarEstacionesState: MutableState<Boolean?>,
    estacionElegidaState: MutableState<String?>,
    favoritada: SnapshotStateMap<String, Boolean>,
    enviandoSolicitudState: MutableState<Boolean>,
    extrasEstacionState: MutableState<EsquiEstacionExtras>,
    sugerenciaVistaState: MutableState<Boolean>,
    sugMostrarState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    fondoNieve: BoxScope,
) {
    // The 120 dp bottom padding leaves room at the end of the scroll so the last items are not
    // hidden behind the aviso drawn over the snow background.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(scrollState)
            .padding(horizontal = 16.dp)
            .padding(bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Cabecera: título "Esquí" centrado; volver a la izquierda y la marca a la derecha.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Título al centro de la pantalla; la fila de botones va encima y no lo desplaza.
            Text(
                tEst("Esquí"), fontSize = 30.sp, fontWeight = FontWeight.Bold,
                color = Tinta.negro,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 64.dp),
            )
            // The row fills the box width, so the weighted spacer pushes the logo to the right
            // edge. The title's 64 dp side padding keeps it clear of both buttons.
            Row(
                Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .cristal(CircleShape)
                        .clickable(onClick = onVolver),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.ChevronLeft, tEst("Volver"), modifier = Modifier.size(26.dp),
                        tint = Tinta.negro,
                    )
                }
                Spacer(Modifier.weight(1f))
                // Marca FitXO a la derecha.
                LogoFitXO(tamano = 34)
            }
        }

        // Esquí aún no disponible: texto centrado.
        val datos = datosState.value
        // A "not available" flag in the data overrides everything else, including list mode. The
        // server's text is shown when present, otherwise a default.
        if (datos != null && !datos.disponible) {
            val aviso = datos.texto ?: tEst("Esquí llegará pronto.")
            Text(
                aviso, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Tinta.grisTexto,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
            )
        } else if (datos != null && mostrarEstacionesState.value == true) {
            // Lista de estaciones con estrella para marcar la favorita.
            val estaciones = datos.estaciones

            // Tiles read the pending vote before the entry's votada, so an optimistic vote shows
            // at once. alDetectar marks a station; the caller toggles it as mine regardless of the
            // boolean passed.
            EsquiPortadaEstaciones(
                todas = estaciones,
                coincide = etiquetaEstaciones,
                prefId = estacionElegidaState.value,
                marcada = { e -> (favoritada[e.id] ?: e.votada) },
                alAbrir = onDetallesEstacion,
                alDetectar = { e -> onFavorita(e, true) },
                alSilenciar = onComparte,
            )

            // Pie para solicitar una estación o ir a los avisos de estaciones.
            if (datos.solicitar) {
                // The footer appears only when the data allows requests. Avisos opens the notices
                // screen filtered to ski stations.
                EsquiPortadaPieEstaciones(
                    onSolicitar = { enviandoSolicitudState.value = true },
                    onAvisos = { navegador.abrir("/avisos?tipo=estacion_esqui&desde=esqui") },
                )
            }
        } else if (datos != null) {
            // Una estación: banda, tarjeta, botones y enlaces.
            if (idEstacion != null) {
            // The event band's fetch is gated on the same flag as voting, so without voto the band
            // never loads and never shows.
            EsquiPortadaBanda(idEstacion, navegador, feedbackActivo)
            // Tarjeta de la estación, agrupada por su id.
            val enlacesFront = extrasEstacionState.value.enlaces.firstOrNull { it.id == "meteo" }
            // Keying by the station id discards the card's remembered state when the station
            // changes, so the previous station's content is never shown under the new id.
            key(idEstacion) {
                EsquiEstacionTarjeta(
                    idEstacion = idEstacion,
                    navegador = navegador,
                    onMeteo = enlacesFront?.let { meteo -> { EsquiPortadaAbrirEnlace(contexto, navegador, meteo, idEstacion) } },
                    visitaTs = visitaTs,
                    onExtras = { e -> extrasEstacionState.value = e },
                )
            }
            }
            else {
                // Sin estación elegida: mapa de la portada, si lo hay.
                datos.estacion?.let {
                    EsquiEstacionMapaPortada(it)
                }
            }
            // The register, history, ranking and statistics buttons show for the single-station
            // view whether or not a station is derived.
            EsquiPortadaBotones(navegador)
            // Enlaces de la estación.
            if (idEstacion != null && extrasEstacionState.value.enlaces.isNotEmpty()) {
                val enlacesEstacion = extrasEstacionState.value.enlaces
                EsquiPortadaEnlaces(
                    enlaces = enlacesEstacion,
                    onAbrirEnlace = { enlace -> EsquiPortadaAbrirEnlace(contexto, navegador, enlace, idEstacion) },
                )
            }
            // Botón para hacer de esta estación la mía.
            if (favoritaElegida != null) {
                // Compares my station id with the shown entry. Tapping either label toggles,
                // because the caller ignores the boolean and flips based on whether the entry is
                // already mine.
                val esLaMia = estacionElegidaState.value == favoritaElegida.id
                val r = if (esLaMia) {
                    "Es mi estación"
                } else {
                    "Hacer mi estación"
                }
                val icono = if (esLaMia) {
                    Icons.Filled.Star
                } else {
                    Icons.Filled.StarBorder
                }
                BotonCristal(tEst(r), icono, onClick = { onFavorita(favoritaElegida, false) })
            }
            // Sugerencia de estación: solo sin estación elegida, sin descartar y, si toca, no callada.
            val sugerencia = datos.sugerencia
            if (estacionElegidaState.value == null &&
                !sugerenciaVistaState.value &&
                sugerencia != null &&
                (!feedbackActivo || !EsquiEstacionDatos.callada(contexto, sugerencia.id))
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Filled.StarBorder, null, Modifier.size(18.dp), tint = EsquiEstacionColor.dorado)
                    Text(
                        EsquiPortadaLogica.textoSugerencia(sugerencia.nombre),
                        fontSize = 15.sp, color = Tinta.negro, maxLines = 2,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                    )
                    // "Sí" marks rather than toggles, because this row only appears while no
                    // station is mine. It is disabled while a mark is in flight and does nothing
                    // if the suggested id is absent or pronto.
                    EsquiEstacionCompacto(
                        texto = tEst("Sí"), icono = Icons.Filled.Star, color = EsquiEstacionColor.dorado,
                        seleccionado = true, habilitado = !sugMostrarState.value,
                        onClick = {
                            // Elige la estación sugerida si está en la lista y no es de las que llegan pronto.
                            datos.estaciones.firstOrNull { it.id == sugerencia.id && !it.pronto }
                                ?.let { onFavorita(it, true) }
                        },
                    )
                    Icon(
                        Icons.Filled.Close, tEst("No, gracias"),
                        Modifier.size(32.dp)
                            .clickable { EsquiPortadaDescartarSugerencia(contexto, sugerencia, sugerenciaVistaState) }
                            .padding(8.dp),
                        tint = Tinta.grisTexto,
                    )
                }
            }
            // Ir a todas las estaciones: texto tenue con iconos y respuesta háptica al tocar.
            if (datos.estaciones.isNotEmpty()) {
                // Shown only when there are stations to list. The tap switches to list mode and
                // scrolls to the top through the caller's callback.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onMostrarTodas()
                    },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Landscape, null, Modifier.size(16.dp),
                        tint = Tinta.grisTexto,
                    )
                    Text(
                        tEst("Ir a todas las estaciones"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        color = Tinta.grisTexto,
                        modifier = Modifier.padding(horizontal = 6.dp),
                    )
                    Icon(
                        Icons.Filled.ChevronRight, null, Modifier.size(16.dp),
                        tint = Tinta.grisTexto,
                    )
                }
            }
            // Enganche sin conexión, solo si hay ficha de la estación.
            if (idEstacion != null && EsquiEstacionDatos.fichas[idEstacion] != null) {
                // The hook is optional and is invoked only when set. It receives the station id,
                // its ficha route and the map URL, which may be null.
                EsquiEstacionEnganches.sinConexion?.invoke(idEstacion, EsquiEstacionLogica.rutaFicha(idEstacion), EsquiEstacionDatos.fichas[idEstacion]?.plano?.url)
            }
            // Atribución de los datos de la estación, al pie.
            if (idEstacion != null) {
                // The attribution comes from the extras the card reported, so it appears only
                // after the card has supplied them.
                extrasEstacionState.value.atribucion?.let { at ->
                    EsquiEstacionPie(fuente = at)
                }
            }
        } else if (errorState.value != null) {
            val errorMostrado = errorState.value ?: ""
            Text(
                errorMostrado, fontSize = 15.sp, color = Tinta.grisTexto,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
            )
        } else {
            // Cargando.
            EsquiEstacionCargando()
        }
    }

    // Aviso sobre el fondo de nieve.
    with(fondoNieve) { EsquiEstacionAviso(avisoVisto) }
}

/** Lista de estaciones: parrilla de 2 columnas, con la elegida marcada. */
@Composable
private fun EsquiPortadaEstaciones(
    todas: List<EsquiPortadaDatos.EstacionLista>,
    coincide: String?,
    prefId: String?,
    marcada: (EsquiPortadaDatos.EstacionLista) -> Boolean?,
    alAbrir: (EsquiPortadaDatos.EstacionLista) -> Unit,
    alDetectar: (EsquiPortadaDatos.EstacionLista) -> Unit,
    alSilenciar: (EsquiPortadaDatos.EstacionLista) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(tEst("Estaciones"), Modifier.padding(top = 6.dp), color = Tinta.negro, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        todas.chunked(2).forEach { fila ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                fila.forEach { lista ->
                    EsquiPortadaTarjetaEstacion(
                        lista,
                        lista.ficha != null && lista.ficha == coincide,
                        prefId == lista.id,
                        marcada(lista),
                        Modifier.weight(1f),
                        { alAbrir(lista) },
                        { alDetectar(lista) },
                        { alSilenciar(lista) },
                    )
                }
                // Una fila impar deja el hueco de la segunda tarjeta.
                if (fila.size < 2) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * One station tile with a bottom-right action. Non-pronto tiles show the "mine" star. Pronto tiles
 * show the vote button only when votada is non-null, and otherwise no action.
 */
@Composable
private fun EsquiPortadaTarjetaEstacion(
    lista: EsquiPortadaDatos.EstacionLista,
    visitada: Boolean, favorita: Boolean, votada: Boolean?,
    modifier: Modifier,
    onClick: () -> Unit, onFavoritoClick: () -> Unit, onVotarClick: () -> Unit
) {
    val shape = RoundedCornerShape(20.dp)
    val colorCat = EsquiEstacionColor.acento
    Box(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 128.dp)
                .shadow(elevation = 6.dp, shape = shape, ambientColor = Color(0x0F000000), spotColor = Color(0x0F000000))
                .cristal(shape)
                .background(Color(0xFFE9E9F6).copy(alpha = 0.35f))
                .clickable(onClick = onClick).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // Pronto tiles dim the emoji and text. Their tap still reaches onClick, which the
                // screen turns into the detail sheet.
                Text(lista.emoji ?: "🏔️", fontSize = 30.sp, modifier = Modifier.alpha(if (lista.pronto) 0.55f else 1f))
                Spacer(Modifier.weight(1f))
                if (lista.pronto) {
                    EsquiPortadaPastillaPronto(lista.etiqueta ?: tEst("Próximamente"))
                } else {
                    // The tile matching the shown ficha gets an accent check. Other tiles get a
                    // white chevron on an accent circle.
                    Icon(
                        imageVector = if (visitada) Icons.Filled.CheckCircle else Icons.Filled.ChevronRight,
                        contentDescription = null, modifier = Modifier.size(22.dp)
                            .then(if (!visitada) Modifier.clip(CircleShape).background(colorCat) else Modifier),
                        tint = if (visitada) colorCat else Color.White
                    )
                }
            }
            Column(modifier = Modifier.alpha(if (lista.pronto) 0.7f else 1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(text = lista.nombre, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Tinta.negro,
                    overflow = TextOverflow.Ellipsis, maxLines = 2, modifier = Modifier.padding(top = 4.dp))
                lista.zona?.takeIf { it.isNotEmpty() }?.let {
                    Text(text = it, fontSize = 13.sp, color = Tinta.grisTexto, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                lista.cifras?.takeIf { it.isNotEmpty() }?.let {
                    Text(text = it, fontSize = 12.sp, color = Tinta.grisTexto, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // The 30 dp spacer reserves room under the text for the action overlaid at the bottom
            // end. It is dropped only in the one case where no action is drawn.
            if (!(lista.pronto && votada == null)) Spacer(Modifier.height(30.dp))
        }
        // Acciones compactas de tarjeta: favorito / votar.
        Box(modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp)) {
            when {
                // Order matters: a non-pronto station always gets the star, even if it carries a
                // votada value.
                !lista.pronto -> EsquiEstacionCompacto(
                    tEst("Mi estación"), if (favorita) Icons.Filled.Star else Icons.Filled.StarBorder,
                    EsquiEstacionColor.dorado, favorita, onClick = onFavoritoClick
                )
                votada != null -> EsquiEstacionCompacto(
                    tEst(if (votada) "Votada" else "Votar"),
                    if (votada) Icons.Filled.ThumbUp else Icons.Filled.ThumbUpOffAlt,
                    colorCat, votada, onClick = onVotarClick
                )
            }
        }
    }
}

// MARK: - Pastilla de estado "Próximamente"

// Pastilla que indica que la ficha de la estación llega próximamente.
@Composable
private fun EsquiPortadaPastillaPronto(texto: String) {
    // Fully rounded pill in the accent color over a faint accent background. It is used on tiles
    // and in the detail sheet.
    Text(
        text = texto,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(EsquiEstacionColor.acento.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = EsquiEstacionColor.acento,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}

// MARK: - Pie: botones "Solicitar" y "Avisos"

// Pie con el botón de solicitar una nueva estación (cristal) y el enlace de avisos.
@Composable
private fun EsquiPortadaPieEstaciones(
    onSolicitar: () -> Unit,
    onAvisos: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        BotonCristal(
            texto = tEst("Solicitar una estación"),
            icono = Icons.Filled.AddCircle,
            onClick = onSolicitar
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clickable(onClick = onAvisos),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.Feedback, contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Tinta.grisTexto
            )
            Text(
                tEst("Avisos"), modifier = Modifier.padding(horizontal = 6.dp),
                color = Tinta.grisTexto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
            Icon(
                Icons.Filled.ChevronRight, contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Tinta.grisTexto
            )
        }
    }
}

// MARK: - Contenido: aviso "próximamente"

// Aviso de una estación aún sin ficha: nombre, etiqueta, texto explicativo y,
// si la hay, un botón a su web oficial.
@Composable
private fun EsquiPortadaAvisoPronto(
    estacion: EsquiPortadaDatos.EstacionLista,
    onWeb: (String) -> Unit,
    onVale: () -> Unit
) {
    // Body of the bottom sheet for stations without a ficha. The web button appears only for a
    // non-empty URL. "Vale" closes the sheet through onVale.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            estacion.emoji ?: "🏔️",
            modifier = Modifier.padding(top = 12.dp),
            fontSize = 48.sp
        )
        Text(
            estacion.nombre, color = Tinta.negro, fontSize = 22.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
        )
        EsquiPortadaPastillaPronto(estacion.etiqueta ?: tEst("Próximamente"))
        Text(
            EsquiPortadaLogica.textoPronto(estacion.nombre),
            color = Tinta.grisTexto, fontSize = 15.sp, textAlign = TextAlign.Center
        )
        estacion.web?.takeIf { it.isNotEmpty() }?.let { web ->
            BotonCristal(
                texto = tEst("Web oficial"),
                icono = Icons.Filled.Public,
                onClick = { onWeb(web) }
            )
        }
        Text(
            tEst("Vale"),
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                .clickable(onClick = onVale).padding(top = 12.dp),
            color = Tinta.grisTexto, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
        )
    }
}

/** "Solicitar una estación": formulario para pedir una estación nueva. */
@Composable
private fun EsquiPortadaSolicitar(alCerrar: () -> Unit) {
    // Form state is local to the sheet, so closing and reopening it starts with an empty name, no
    // error and no thanks.
    val scope = rememberCoroutineScope()
    var nombre by remember { mutableStateOf("") }
    val enviandoEstado = remember { mutableStateOf(false) }
    var enviando by enviandoEstado
    val errorEstado = remember { mutableStateOf<String?>(null) }
    var error by errorEstado
    val hechoEstado = remember { mutableStateOf<String?>(null) }
    var hecho by hechoEstado
    val acento = EsquiEstacionColor.acento

    val nombrePreparado = nombre.trim()
    // Remembered on the trimmed name and scope, so the lambda always sends the current text.
    // enviando is read through its delegate at call time, which blocks a second send while the
    // first runs.
    val enviar: () -> Unit = remember(nombrePreparado, scope) {
        {
            // Requires at least two characters after trimming: "  a " trims to "a", length 1, so
            // nothing is sent. The button stays tappable and is only dimmed.
            if (nombrePreparado.length >= 2 && !enviando) {
                enviando = true; error = null
                // The send stores the thanks or the error and clears enviando itself.
                scope.launch { enviarSolicitud(nombrePreparado, hechoEstado, errorEstado, enviandoEstado) }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.padding(top = 12.dp)) {
            EsquiEstacionCirculoIcono(
                if (hecho == null) Icons.Filled.Landscape else Icons.Filled.Check,
                acento, 64.dp,
            )
        }
        Text(
            tEst("Solicitar una estación"), color = Tinta.negro,
            fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        )
        // A non-null thanks text replaces the form with the message and a "Hecho" button. The icon
        // above switches from the landscape to a check.
        if (hecho != null) {
            Text(hecho!!, color = Tinta.grisTexto, fontSize = 15.sp, textAlign = TextAlign.Center)
            BotonCristal(tEst("Hecho"), Icons.Filled.Check, onClick = alCerrar)
        } else {
            Text(
                tEst("¿Qué estación te gustaría ver en FitXO?"), color = Tinta.grisTexto,
                fontSize = 15.sp, textAlign = TextAlign.Center,
            )
            // Campo de texto con fondo "cristal".
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp)
                    .cristal(RoundedCornerShape(20.dp))
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn under the text field in the same box and is removed as
                // soon as any character is typed.
                if (nombre.isEmpty()) {
                    Text(tEst("Nombre de la estación"), color = Tinta.gris, fontSize = 17.sp)
                }
                androidx.compose.foundation.text.BasicTextField(
                    value = nombre,
                    onValueChange = { nombre = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(color = Tinta.negro, fontSize = 17.sp),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.Words,
                        imeAction = ImeAction.Send,
                    ),
                    keyboardActions = KeyboardActions(onSend = { enviar() }),
                    singleLine = true,
                )
            }
            if (error != null) {
                Text(error!!, color = Tinta.mal, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            Box(modifier = Modifier.alpha(if (nombrePreparado.length < 2) 0.6f else 1f)) {
                BotonCristal(
                    tEst(if (enviando) "Enviando…" else "Enviar"),
                    Icons.AutoMirrored.Filled.Send,
                    onClick = enviar,
                )
            }
            Text(
                tEst("Cancelar"),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clickable(onClick = alCerrar)
                    .padding(top = 12.dp),
                color = Tinta.grisTexto, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            )
        }
    }
}

private fun leerTextoA(state: MutableState<String?>) = state.value

private fun leerCargando(state: MutableState<Boolean>) = state.value

internal fun ponerCargando(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun esquiPortadaSolicitarEnviar(
    query: String,
    lastRequestedTextoB: MutableState<String?>,
    textoBExito: MutableState<String?>,
    cargando: MutableState<Boolean>,
) {
    textoBExito.value = null
    cargando.value = false
    lastRequestedTextoB.value = null
}

private fun leerTextoB(state: MutableState<String?>) = state.value

private fun leerTextoC(state: MutableState<String?>) = state.value


/**
 * Fixed action card: a red register pill above three equal buttons for history, ranking and
 * statistics, each opening its route.
 */
@Composable
private fun EsquiPortadaBotones(navegador: Navegador) {
    val hapticBoton = LocalHapticFeedback.current
    Column(
        modifier = Modifier.tarjetaEsqui().padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(50))
                .background(EsquiEstacionColor.rojoRegistrar)
                .clickable {
                    hapticBoton.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    navegador.abrir("/entrenar/esqui/registrar")
                }
                .padding(horizontal = 28.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.RadioButtonChecked,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(20.dp),
            )
            Text(
                text = tEst("Registrar"),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // IntrinsicSize.Min with fillMaxHeight on each child makes the three buttons as tall as
        // the tallest, even when one label wraps.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            EsquiEstacionBotonVertical(tEst("Historial"), Icons.Filled.History, Color(0xFF118F83), Modifier.weight(1f).fillMaxHeight()) { navegador.abrir("/entrenar/historial?deporte=esqui") }
            EsquiEstacionBotonVertical(tEst("Clasificación"), Icons.Filled.EmojiEvents, EsquiEstacionColor.dorado, Modifier.weight(1f).fillMaxHeight()) { navegador.abrir("/entrenar/esqui/clasificacion") }
            EsquiEstacionBotonVertical(tEst("Estadísticas"), Icons.Filled.BarChart, EsquiEstacionColor.acento, Modifier.weight(1f).fillMaxHeight()) { navegador.abrir("/entrenar/esqui/estadisticas") }
        }
    }
}

/**
 * Botones de enlace de la portada en filas de tres; las filas incompletas
 * se rellenan con huecos del mismo peso.
 */
@Composable
private fun EsquiPortadaEnlaces(
    enlaces: List<EsquiEstacionFicha.Enlace>,
    onAbrirEnlace: (EsquiEstacionFicha.Enlace) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each row's color comes from the link id and its icon from the link's sf value.
        EsquiPortadaLogica.deTresEnTres(enlaces).forEach { fila ->
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                fila.forEach { enlace ->
                    EsquiEstacionBotonVertical(
                        texto = enlace.titulo,
                        icono = iconoEsqui(enlace.sf),
                        color = colorEsqui(EsquiPortadaLogica.hexEnlace(enlace.id)),
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    ) { onAbrirEnlace(enlace) }
                }
                // Pads a short row with weighted spacers so each button keeps a third of the
                // width: a row of one gets two spacers.
                repeat(3 - fila.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Despachador central de las rutas de estación de esquí: decide la pantalla por ruta. */
@Composable
fun PantallaEsquiEstacion(ruta: String, nav: Navegador) {
    // The query is stripped before matching, so "/entrenar/esqui/ficha?id=x" still reaches the
    // ficha screen. Any other route, including the base one, opens the home with its default
    // arguments, which enables voting and remembering.
    when (ruta.substringBefore('?')) {
        "/entrenar/esqui/lista" -> EsquiEstacionListaPantalla(ruta, nav)
        "/entrenar/esqui/ficha" -> EsquiEstacionFichaPantalla(ruta, nav)
        "/entrenar/esqui/info" -> EsquiInfoPantalla(ruta, nav)
        "/entrenar/esqui/meteo" -> EsquiMeteoPantalla(ruta, nav)
        else -> EsquiPortadaPantalla(nav)
    }
}

/**
 * Accepts the same five base routes that the dispatcher distinguishes. Other sub-routes, such as
 * the register or ranking paths, return false.
 */
fun esRutaEsquiEstacion(ruta: String): Boolean {
    val base = ruta.substringBefore('?')
    return base == "/entrenar/esqui" || base in setOf(
        "/entrenar/esqui/lista", "/entrenar/esqui/ficha",
        "/entrenar/esqui/info", "/entrenar/esqui/meteo"
    )
}

fun leerDatos2(state: MutableState<EsquiPortadaDatos?>): EsquiPortadaDatos? = state.value

private fun leerTexto5(state: MutableState<String?>): String? = state.value

fun leerTexto8(state: MutableState<String?>): String? = state.value

fun leerBool11(state: MutableState<Boolean?>): Boolean? = state.value

fun leerBool14(state: MutableState<Boolean>): Boolean = state.value

private fun fijarBool15(state: MutableState<Boolean>, valor: Boolean) { state.value = valor }

fun leerExtras17(state: MutableState<EsquiEstacionExtras>): EsquiEstacionExtras = state.value

fun leerTexto20(state: MutableState<String?>): String? = state.value

private fun leerBool23(state: MutableState<Boolean>): Boolean = state.value

fun fijarBool24(state: MutableState<Boolean>, valor: Boolean) { state.value = valor }

private fun leerBool26(state: MutableState<Boolean>): Boolean = state.value

private fun fijarBool27(state: MutableState<Boolean>, valor: Boolean) { state.value = valor }

private fun leerLista31(state: MutableState<EsquiPortadaDatos.EstacionLista>): EsquiPortadaDatos.EstacionLista = state.value

private fun leerBool34(state: MutableState<Boolean>): Boolean = state.value

private fun fijarBool35(state: MutableState<Boolean>, valor: Boolean) { state.value = valor }


private fun leerBanda(
    state: MutableState<Pair<EsquiPortadaLogica.Banda, String>?>
): Pair<EsquiPortadaLogica.Banda, String>? = state.value

private fun leerCerradoEl(state: MutableState<String?>): String? = state.value

/**
 * Optional event band above the station card. State is keyed on the station id, so changing
 * station clears both the fetched band and the closed marker. The band stays hidden until a fetch
 * succeeds and saleBanda allows it.
 */
@Composable
private fun EsquiPortadaBanda(
    idKebab: String,
    navegador: Navegador,
    enLista: Boolean
) {
    val ctx = LocalContext.current
    val banda = remember(idKebab) { mutableStateOf<Pair<EsquiPortadaLogica.Banda, String>?>(null) }
    val cerradoEl = remember(idKebab) {
        // The stored close marker is read only when the band is enabled, so with the flag off no
        // storage read happens.
        mutableStateOf(if (enLista) EsquiEstacionDatos.bandaCerradaEl(ctx, idKebab) else null)
    }
    if (enLista) {
        LaunchedEffect(idKebab) {
            // A failed request becomes null instead of throwing, and banda(null) decides what to
            // show, so a network error never breaks the card.
            val json = runCatching { Red.get(EsquiPortadaLogica.rutaEventos(idKebab)) }.getOrNull()
            banda.value = EsquiPortadaLogica.banda(json)
        }
    }
    // Returns before drawing anything while nothing is loaded, or when saleBanda rejects the
    // band's second value against the stored close marker.
    val b = leerBanda(banda) ?: return
    if (!EsquiPortadaLogica.saleBanda(b.second, leerCerradoEl(cerradoEl))) return
    val acento = Color(0xFF8C54D9)
    val forma = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(forma)
            .background(Color.White.copy(alpha = 0.85f))
            .border(1.dp, acento.copy(alpha = 0.35f), forma)
            .clickable { navegador.abrir(EsquiPortadaLogica.rutaEvento(idKebab, b.first.id)) }
            .padding(start = 8.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(acento),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.Flag,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(18.dp)
            )
        }
        Text(
            text = b.first.texto,
            color = Tinta.negro,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = tEst("Cerrar el aviso de hoy"),
            tint = Tinta.grisTexto,
            modifier = Modifier
                .size(32.dp)
                .clickable {
                    // Guarda el cierre del aviso para la estación y lo refleja en el estado.
                    EsquiEstacionDatos.cerrarBanda(ctx, idKebab, b.second)
                    // Updating the state as well as storage makes saleBanda re-check immediately,
                    // instead of only on the next composition keyed by this station.
                    cerradoEl.value = b.second
                }
                .padding(8.dp)
        )
    }
}

/** Abre un enlace de la estación: dentro de la app si es nativo, si no en el navegador. */
private fun EsquiPortadaAbrirEnlace(ctx: Context, nav: Navegador, enlace: EsquiEstacionFicha.Enlace, estacion: String?) {
    // The route is built from the link and the station id, which may be null, and abrirEsqui takes
    // it from there.
    abrirEsqui(ctx, nav, EsquiPortadaLogica.rutaEnlace(enlace, estacion))
}

/** «No, gracias» a la sugerencia: no vuelve a salir para esa estación. */
private fun EsquiPortadaDescartarSugerencia(ctx: Context, sug: EsquiPortadaDatos.MiEstacion, visto: MutableState<Boolean>) {
    // The silence is stored per station id, so the suggestion can return for a different station.
    // The state flag hides it at once for the rest of this visit.
    EsquiEstacionDatos.callar(ctx, sug.id)
    visto.value = true
}
