package com.belradex.fitxo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    // Set on every recomposition, so a language change reaches the station texts before anything
    // below reads them.
    EsquiEstacionTextos.ingles = Idioma.en(ctx)
    val alcance = rememberCoroutineScope()
    val haptica = LocalHapticFeedback.current
    // La vista guardada al salir, para que el atrás la restaure.
    val memoria = remember { if (voto) EsquiEstacionDatos.recuerdo(RUTA_ESQUI) else null }
    var datos by remember { mutableStateOf(memoria?.datos ?: datosIniciales) }
    var fallo by remember { mutableStateOf<String?>(null) }
    // Ficha elegida; si es null se muestra la ficha de los datos.
    var elegida by remember { mutableStateOf(memoria?.elegida) }
    var enLista by remember { mutableStateOf(memoria?.enLista ?: enListaInicial) }
    var atrasLista by remember { mutableStateOf(memoria?.atrasALista ?: false) }
    var extras by remember { mutableStateOf(memoria?.extras ?: EsquiEstacionExtras()) }
    var miId by remember {
        mutableStateOf(
            memoria?.mia ?: when {
                voto -> EsquiEstacionDatos.miEstacionGuardada(ctx)
                else -> datosIniciales?.miEstacion?.id
            },
        )
    }
    var marcando by remember { mutableStateOf(false) }
    var solicitarCriterios by remember { mutableStateOf(false) }
    // Votos propios aún no reflejados en los datos: id de estación → votada.
    val votos = remember { mutableStateMapOf<String, Boolean>() }
    // Estaciones con un voto en camino.
    val votando = remember { mutableStateMapOf<String, Boolean>() }
    var abierta by remember { mutableStateOf<EsquiPortadaDatos.EstacionLista?>(null) }
    var solicitar by remember { mutableStateOf(false) }
    var textoVoto by remember { mutableStateOf<String?>(null) }
    val scrollState = rememberScrollState(memoria?.desplazado ?: 0)
    // Se marca al salir con el atrás; entonces no se guarda la vista.
    val sinRecuerdo = remember { booleanArrayOf(false) }

    // Al salir de la pantalla guardo la vista —datos, selección y scroll—.
    DisposableEffect(Unit) {
        onDispose {
            // Leaving with back sets sinRecuerdo, so nothing is saved and the next entry starts
            // fresh. Without voto there is never a saved view.
            if (voto && !sinRecuerdo[0]) {
                EsquiEstacionDatos.guardarRecuerdo(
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

    val ficha = elegida ?: datos?.ficha
    val estacion = EsquiEstacionLogica.estacionDeFicha(ficha)
    val estacionLista = EsquiPortadaLogica.estacionDeFicha(datos, ficha)

    // La portada se pide con «dónde estoy»; sin conexión se usa la copia guardada.
    if (voto) {
        LaunchedEffect(Unit) {
            val pos = EsquiEstacionDatos.dondeEstas(ctx)
            try {
                val json = Red.get(EsquiPortadaLogica.rutaPortada(pos?.first, pos?.second))
                val cargada = EsquiPortadaDatos.de(json)
                withContext(Dispatchers.IO) { EsquiEstacionDatos.guardarCopia(ctx, json) }
                datos = cargada
                fallo = null
                // With a vote still in flight, the loaded data may not include it yet, so the
                // local votes are kept. Otherwise the fresh data already carries them.
                if (votando.isEmpty()) {
                    votos.clear()
                }
                // While a mark request is in flight, the user's choice wins over the server's
                // value until the request settles.
                if (cargada.tieneMiEstacion && !marcando) {
                    miId = cargada.miEstacion?.id
                    EsquiEstacionDatos.guardarMiEstacion(ctx, miId)
                }
                // The list/ficha choice is made only once. A restored or already decided value is
                // kept.
                if (enLista == null) {
                    enLista = EsquiPortadaLogica.empezarEnLista(miId, cargada.estaciones)
                }
            } catch (e: Exception) {
                // The saved copy is used only when nothing is shown yet. Data already on screen is
                // never replaced by an older copy.
                val copia = withContext(Dispatchers.IO) { EsquiEstacionDatos.leerCopia(ctx) }
                val guardada = copia?.let { EsquiPortadaDatos.de(it) }
                if (datos == null && guardada != null) {
                    datos = guardada
                    // Si mi estación ya tiene ficha propia, la muestro.
                    val id = miId
                    if (id != null) {
                        // Only a station that is not pronto and has its own ficha can be opened
                        // directly.
                        val yaJugada = guardada.estaciones.firstOrNull { it.id == id && !it.pronto }
                        val fichaJugada = yaJugada?.ficha
                        // elegida stays null when the ficha matches the data's own, so null keeps
                        // meaning "show the data ficha".
                        if (fichaJugada != null && fichaJugada != guardada.ficha) {
                            elegida = fichaJugada
                        }
                    }
                    if (enLista == null) {
                        enLista = EsquiPortadaLogica.empezarEnLista(miId, guardada.estaciones)
                    }
                } else if (datos == null) {
                    // The error shows only when there is neither fresh data nor a saved copy.
                    fallo = e.message
                }
            }
        }
    }

    // Also covers datosIniciales and the case without voto, where the network load never runs.
    LaunchedEffect(datos) {
        if (enLista == null && datos != null) {
            enLista = EsquiPortadaLogica.empezarEnLista(miId, datos!!.estaciones)
        }
    }

    val volverALista: () -> Unit = {
        enLista = true
        atrasLista = false
        alcance.launch { scrollState.scrollTo(0) }
    }

    // Atrás: vuelve a la lista si se llegó desde ella; si no, sale de la pantalla.
    val atras: () -> Unit = {
        if (enLista == false && atrasLista) {
            volverALista()
        } else {
            // Marks the exit so onDispose skips saving the view.
            sinRecuerdo[0] = true
            nav.atras()
        }
    }
    BackHandler(onBack = atras)

    // Al tocar una estación: sin ficha se abre su detalle; con ficha se muestra.
    val alSeleccionarEstacion: (EsquiPortadaDatos.EstacionLista) -> Unit = { est ->
        haptica.performHapticFeedback(HapticFeedbackType.LongPress)
        val fichaEst = est.ficha
        if (est.pronto || fichaEst == null) {
            abierta = est
        } else {
            // Extras belong to one ficha, so they are cleared only when the ficha changes.
            if (fichaEst != ficha) {
                extras = EsquiEstacionExtras()
                // Stores null instead of the data ficha, so a later reload's ficha is the one
                // shown.
                elegida = fichaEst.takeIf { it != datos?.ficha }
            }
            // Back returns to the list only when the ficha was opened from it.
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
                // The mark is applied at once. If the request fails, both the state and the stored
                // value go back to the previous station.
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
            alcance.launch {
                try {
                    EsquiEstacionDatos.votar(e.id, nuevo)
                } catch (ex: Exception) {
                    // On failure the previous vote is restored and no message is shown.
                    votos[e.id] = antes
                    textoVoto = null
                } finally {
                    // In finally, so a failed vote also frees the station for another try.
                    votando.remove(e.id)
                }
            }
        }
    }

    EsquiEstacionEstilo {
        EsquiPortadaContenido(
            nav = nav,
            datos = datos,
            fallo = fallo,
            estacion = estacion,
            estacionLista = estacionLista,
            ficha = ficha,
            voto = voto,
            fecha = fecha,
            ctx = ctx,
            haptica = haptica,
            enLista = enLista,
            miId = miId,
            votos = votos,
            marcando = marcando,
            textoVoto = textoVoto,
            extras = extras,
            alCambiarExtras = { extras = it },
            scrollState = scrollState,
            solicitarCriterios = solicitarCriterios,
            alSolicitarCriterios = { solicitarCriterios = it },
            alSolicitar = { solicitar = true },
            alSeleccionar = alSeleccionarEstacion,
            alMarcar = alMarcarEstacion,
            alAlternarVoto = alternarVoto,
            alVolverALista = volverALista,
            alAtras = atras,
        )
    }

    // Detalle de una estación en una hoja inferior.
    val abrir = abierta
    // The sheet stays composed while abierta is set. Dismissing or closing it clears abierta.
    if (abrir != null) {
        ModalBottomSheet(
            onDismissRequest = { abierta = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Tinta.papel,
        ) {
            EsquiEstacionEstilo {
                AmplitudEstacion(
                    est = abrir,
                    ctx = ctx,
                    nav = nav,
                    alCerrar = { abierta = null },
                )
            }
        }
    }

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
