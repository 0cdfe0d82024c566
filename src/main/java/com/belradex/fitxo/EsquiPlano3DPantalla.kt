/*
 * Opens and shows the full-screen 3D ski map. A launcher stores any markers or initial framing
 * under a key and navigates to a route; the route screen reads that request back and passes it to
 * the screen composable. The screen loads the station data through a chain of fallbacks and talks
 * to the map page through a bridge: once the page reports it is ready, the screen pushes the
 * requested selection and markers, and it keeps mirroring the offline-download progress into the
 * page. Messages from the page open a draggable bottom panel with the tapped place's card, or the
 * offline sheet. The back key closes those layers in order before it leaves the screen.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Abrir el plano 3D desde donde sea: guarda los marcadores/encuadre que se pinten dentro y navega a su
 * ruta. Un plano sin datos solo lleva la estación.
 */
fun esquiPlano3DAbrir(
    nav: Navegador,
    estacion: String = "sierra-nevada",
    marcas: List<EsquiPlano3DMarca> = emptyList(),
    encuadre: List<Double>? = null,
    pueblo: Boolean = false,
    elegir: Pair<String, String>? = null,
    enfoque: Boolean = marcas.isNotEmpty(),
) {
    // Something is stored only when there are markers or a framing. A plain open carries just the
    // station, the optional selection and the town flag in the route, so it stores nothing.
    val clave =
        if (marcas.isNotEmpty() || encuadre != null) {
            // The value returned here travels in the route as the markers parameter, and
            // EsquiPlano3DRuta turns it back into the set with EsquiPlano3DMarcasAbiertas.de.
            EsquiPlano3DMarcasAbiertas.guardar(EsquiPlano3DMarcasAbiertas.Conjunto(marcas, encuadre, enfoque))
        } else {
            null
        }
    nav.abrir(EsquiPlano3DLogica.ruta(estacion, elegir, marcas = clave, pueblo = pueblo))
}

/** Pantalla del plano 3D como destino de navegación: lee de la ruta el pedido. */
@Composable
fun EsquiPlano3DRuta(
    ruta: String,
    nav: Navegador,
) {
    // Keyed on the route string, so parsing happens again only when the route changes, not on
    // every recomposition.
    val pedido = remember(ruta) { EsquiPlano3DLogica.pedido(ruta) }
    // This is null when the route has no key or the key resolves to nothing. The screen then gets
    // no markers, no framing and enfoque false.
    val conjunto = remember(ruta) { EsquiPlano3DMarcasAbiertas.de(pedido.marcas) }
    // The navigator's open and back actions become the screen's callbacks for in-app routes and
    // for closing.
    EsquiPlano3DPantalla(
        estacion = pedido.estacion,
        elegir = pedido.elegir,
        marcas = conjunto?.marcas ?: emptyList(),
        encuadre = conjunto?.encuadre,
        pueblo = pedido.pueblo,
        enfoque = conjunto?.enfoque ?: false,
        marca = pedido.marca,
        abrir = nav.abrir,
        cerrar = nav.atras,
    )
}

/**
 * Carga la estación del plano: primero de la red; si no, de la copia sin conexión, de la copia del
 * plano descargado y, por último, del plano publicado.
 */
private suspend fun cargarEstacionPlano(c: Context, estacion: String): EsquiPlano3DEstacion? {
    // The same path serves as the network request and as the lookup key into the offline copy
    // below.
    val ruta = EsquiPlano3DFichaLogica.rutaEstacion(estacion)
    // A network answer is returned only if valida accepts it. Any exception from Red.get becomes
    // null through runCatching, so a failed request falls through to the local sources instead of
    // failing the load.
    EsquiPlano3DEstacion.valida(runCatching { Red.get(ruta) }.getOrNull())?.let { return it }
    // The file and HTTP fallbacks run on the IO dispatcher. Each source is accepted only if it
    // parses into a station with at least one pista; otherwise the Elvis chain moves on to the
    // next source. The function returns null when all of them fail.
    return withContext(Dispatchers.IO) {
        // Stored bytes are decoded as UTF-8 before parsing.
        EsquiSinConexionCopia.datos(c, ruta)
            ?.let { EsquiPlano3DEstacion.de(String(it, Charsets.UTF_8)) }
            ?.takeIf { it.pistas.isNotEmpty() }
            ?: EsquiSinConexionCopiaPlano.leer(c, estacion, "plano.json")
                ?.let { EsquiPlano3DEstacion.de(String(it, Charsets.UTF_8)) }
                ?.takeIf { it.pistas.isNotEmpty() }
            ?: runCatching {
                // Last resort: a one-off client with a 20-second call timeout fetches the
                // published plano.json. Trailing slashes on the server base are trimmed, so a base
                // ending in "/" still gives a single slash. Any status other than 200, or any
                // exception, yields null. use closes the response.
                OkHttpClient.Builder()
                    .callTimeout(20, TimeUnit.SECONDS)
                    .build()
                    .newCall(Request.Builder().url(BuildConfig.SERVIDOR.trimEnd('/') + "/fitxo/plano3d/plano.json").build())
                    .execute()
                    .use { r -> if (r.code == 200) r.body?.string() else null }
            }.getOrNull()
                ?.let { EsquiPlano3DEstacion.de(it) }
                ?.takeIf { it.pistas.isNotEmpty() }
    }
}

/**
 * Pantalla del plano 3D a pantalla entera con su botón X. Los mensajes del mapa abren la ficha nativa
 * del lugar tocado en un panel arrastrable sobre el mapa, o la hoja «Sin conexión».
 */
@Composable
fun EsquiPlano3DPantalla(
    estacion: String = "sierra-nevada",
    /** Lugar (tipo, id) que se elige al abrir el plano. */
    elegir: Pair<String, String>? = null,
    /** Marcadores que se envían al plano cuando está listo. */
    marcas: List<EsquiPlano3DMarca> = emptyList(),
    /** `[minLat, minLng, maxLat, maxLng]` del encuadre con que se abre la cámara. */
    encuadre: List<Double>? = null,
    pueblo: Boolean = false,
    enfoque: Boolean = marcas.isNotEmpty(),
    marca: EsquiPlano3DLogica.MarcaUrl? = null,
    abrir: (String) -> Unit,
    cerrar: () -> Unit,
    /** Ficha de directorio de un lugar «grande». Nulo = la ficha básica. */
    fichaDirectorio: (@Composable (EsquiPlano3DLogica.Ficha, (String) -> Unit) -> Unit)? = EsquiPlano3DDirectorios.ficha,
    /** Estación ya dada: no se carga. */
    estacionDePrueba: EsquiPlano3DEstacion? = null,
    /** Ficha abierta al entrar. */
    fichaDePrueba: EsquiPlano3DLogica.Ficha? = null,
) {
    val c = LocalContext.current
    val vista: View = LocalView.current
    val en = Idioma.en(c)

    // Looks up the text to show for the current en flag through EsquiPlano3DTextos.
    fun t(texto: String) = EsquiPlano3DTextos.t(en, texto)

    // Bridge to the map page. Its listo, cargando and error states and its js call drive
    // everything sent to the page below.
    val puente = rememberEsquiPlano3DPuente()
    // The download helper is rebuilt only when the station changes.
    val descarga = remember(estacion) { EsquiSinConexionPlano.de(c, estacion) }
    // f holds the loaded station and starts as estacionDePrueba, so a station passed in skips
    // loading entirely.
    var f by remember { mutableStateOf(estacionDePrueba) }
    // parte is kept only when the "disponible" check on the response passes; otherwise it stays
    // null.
    var parte by remember { mutableStateOf<JsonObject?>(null) }
    var ficha by remember { mutableStateOf(fichaDePrueba) }
    // grande sets the panel height and is reset from each newly set card.
    var grande by remember { mutableStateOf(fichaDePrueba?.grande ?: false) }
    var hoja by remember { mutableStateOf(false) }
    // Recorridos ocultos en el mapa
    var ocultos by remember { mutableStateOf(emptySet<String>()) }
    // Mensaje de Elegido llegado antes que la estación: se convierte en ficha cuando llega
    var pendiente by remember { mutableStateOf<EsquiPlano3DLogica.Mensaje?>(null) }

    // Keyed on estacion, so switching station reloads. With a station passed in, nothing is
    // fetched and f and parte keep their initial values.
    LaunchedEffect(estacion) {
        if (estacionDePrueba != null) return@LaunchedEffect
        // f can end up null if every source fails. Elegido messages then wait in pendiente.
        f = cargarEstacionPlano(c, estacion)
        parte = runCatching { Red.get(EsquiPlano3DFichaLogica.rutaParte(estacion)) }.getOrNull()
            ?.takeIf { it.b("disponible") }
    }

    // Builds the card from the message, the station and the markers. A null result leaves the
    // current card untouched.
    fun ponerFicha(m: EsquiPlano3DLogica.Mensaje) {
        val nueva = EsquiPlano3DLogica.ficha(m, f, marcas) ?: return
        // A card equal to the open one causes no haptic tick, and grande is not reset.
        // Re-selecting the same place therefore keeps the panel at the size the user chose.
        if (nueva != ficha) {
            vista.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            ficha = nueva
            grande = nueva.grande
        }
    }

    // When the station arrives, the queued selection becomes a card. pendiente is overwritten by
    // each message, so only the last selection made before loading survives.
    LaunchedEffect(f) {
        if (f != null) {
            pendiente?.let {
                ponerFicha(it)
                pendiente = null
            }
        }
    }

    // Estado de la descarga sin conexión hacia la página del mapa
    val fase = descarga.fase
    // Runs again whenever the phase, the download state or bridge readiness changes. Nothing is
    // sent before the page is ready, and the flip of listo runs the effect again, so the latest
    // status is sent at that point.
    LaunchedEffect(fase, descarga.estado, puente.listo) {
        if (!puente.listo) return@LaunchedEffect
        // The done and total counts are only sent during the Bajando phase. In every other phase
        // both are null.
        val bajando = fase as? EsquiSinConexionPlano.Fase.Bajando
        // The first argument is true when the download has any state.
        puente.js(EsquiPlano3DLogica.jsDescarga(descarga.estado != null, bajando?.hechos, bajando?.total))
    }

    val alMensaje: (EsquiPlano3DLogica.Mensaje) -> Unit = { m ->
        when (m) {
            // Plano listo: se elige el lugar pedido y se envían los marcadores.
            EsquiPlano3DLogica.Mensaje.Listo -> {
                // The requested place is selected first, before any markers are sent.
                elegir?.let { (tipo, id) -> puente.js(EsquiPlano3DLogica.jsElegir(tipo, id, true)) }
                // Same condition as in esquiPlano3DAbrir: markers go to the page only when there
                // are markers or a framing.
                if (marcas.isNotEmpty() || encuadre != null) {
                    puente.js(EsquiPlano3DLogica.jsMarcas(marcas, enfoque, encuadre, pueblo))
                }
            }
            is EsquiPlano3DLogica.Mensaje.Elegido -> {
                // For a route selection, ocultos follows the page's own oculto flag before any
                // card is built, so the card's toggle starts in step with the map.
                if (m.que == "recorrido") {
                    ocultos = if (m.oculto) ocultos + m.id else ocultos - m.id
                }
                // Without a station no card can be built, so the message is queued.
                if (f == null) {
                    pendiente = m
                } else {
                    ponerFicha(m)
                }
            }
            // Clearing pendiente too stops a late-arriving station from reopening a card the user
            // already dismissed.
            EsquiPlano3DLogica.Mensaje.Nada -> {
                ficha = null
                pendiente = null
            }
            EsquiPlano3DLogica.Mensaje.Descargar -> {
                hoja = true
            }
            // Replay-end and video-end messages need no action on this screen.
            EsquiPlano3DLogica.Mensaje.RepeticionFin -> {}
            is EsquiPlano3DLogica.Mensaje.VideoFin -> {}
        }
    }
    // Closing the card also tells the page to release its selection. The existence check keeps the
    // script harmless if the page lacks that function.
    val alCerrarFicha = {
        ficha = null
        puente.js("window.fitxoSoltar && window.fitxoSoltar();")
    }
    // Rutas propias de la app se abren dentro; el resto, fuera.
    val abrirRuta = { r: String ->
        if (r.startsWith("/")) {
            // Leading "/" means an app route. The card is closed before navigating. Anything else,
            // such as an http or geo address, is opened outside the app.
            ficha = null
            abrir(r)
        } else {
            esquiPlano3DAbrirFuera(c, r)
        }
    }
    // Lets a card ask the map to select another place, using the same call as the initial
    // selection.
    val elegirLugar = { tipo: String, id: String ->
        puente.js(EsquiPlano3DLogica.jsElegir(tipo, id, true))
    }
    // Atrás: cierra primero la hoja, luego la ficha y, si no hay nada abierto, el plano.
    BackHandler {
        // Layers close one per press: first the sheet, then the card, and only when neither is
        // open, the screen.
        if (hoja) {
            hoja = false
        } else if (ficha != null) {
            alCerrarFicha()
        } else {
            cerrar()
        }
    }
    // Keeps the map clear of the navigation bar plus 80dp. For example, a 24dp bar gives 104dp of
    // bottom padding.
    val abajo = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 80.dp
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(ESQUI_PLANO_3D_BRUMA),
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(bottom = abajo),
        ) {
            // The bridge is shared with the map, and every page message reaches alMensaje.
            PlanoEsqui3D(
                Modifier.fillMaxSize(),
                estacion,
                EsquiPlano3DModo.Normal,
                true,
                marca,
                puente,
                alMensaje,
            )

            // Mientras la página del mapa arranca
            if (puente.cargando && puente.error == null) {
                // The spinner shows only while loading without an error. Once an error appears,
                // the notice replaces it.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colorHex("#1E7FD8"))
                }
            }

            EsquiPlano3DBotonCerrar(t("Cerrar el plano"), false, cerrar)

            // The offline hint is added only when no offline download exists for the station.
            puente.error?.let { AvisoErrorPlano(it, descarga.estado == null, en) }

            // The panel height follows grande, which the user can toggle. The choice of content
            // follows the card's own grande flag.
            ficha?.let { fichaAbierta ->
                PanelFichaPlano(
                    es = grande,
                    alAlternar = { grande = !grande },
                    alCerrar = alCerrarFicha,
                ) {
                    // Copies f into a local value so the null check below holds for the rest of
                    // this block.
                    val e = f
                    // Large places use the supplied directory card, or the basic one when none is
                    // given.
                    if (fichaAbierta.grande) {
                        if (fichaDirectorio != null) {
                            fichaDirectorio(fichaAbierta, abrirRuta)
                        } else {
                            Column(Modifier.fillMaxWidth().sobreTarjetaNieve()) {
                                EsquiPlano3DFichaDirectorioBasica(fichaAbierta, abrirRuta)
                            }
                        }
                    } else if (e == null) {
                        // Estación aún sin traer: carga dentro de la hoja
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    } else if (fichaAbierta is EsquiPlano3DLogica.Ficha.Recorrido) {
                        // El recorrido y, debajo, la pista a la que pertenece
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Column(Modifier.fillMaxWidth().sobreTarjetaNieve()) {
                                // The route card gets its hidden flag and a toggle. The toggle
                                // flips ocultos locally and sends jsVerRecorrido with the flag as
                                // it was before the flip.
                                EsquiPlano3DFichaLugar(
                                    fichaAbierta,
                                    e,
                                    parte,
                                    abrirRuta,
                                    elegirLugar,
                                    marcas,
                                    fichaAbierta.id in ocultos,
                                    {
                                        val oculto = fichaAbierta.id in ocultos
                                        ocultos =
                                            if (oculto) {
                                                ocultos - fichaAbierta.id
                                            } else {
                                                ocultos + fichaAbierta.id
                                            }
                                        puente.js(EsquiPlano3DLogica.jsVerRecorrido(fichaAbierta.id, oculto))
                                    },
                                )
                            }
                            // The pista a route belongs to is shown underneath as its own card,
                            // without a toggle.
                            fichaAbierta.pista?.let { pista ->
                                Column(Modifier.fillMaxWidth().sobreTarjetaNieve()) {
                                    EsquiPlano3DFichaLugar(
                                        EsquiPlano3DLogica.Ficha.Pista(pista),
                                        e,
                                        parte,
                                        abrirRuta,
                                        elegirLugar,
                                        marcas,
                                    )
                                }
                            }
                        }
                    } else {
                        Column(Modifier.fillMaxWidth().sobreTarjetaNieve()) {
                            EsquiPlano3DFichaLugar(
                                fichaAbierta,
                                e,
                                parte,
                                abrirRuta,
                                elegirLugar,
                                marcas,
                            )
                        }
                    }
                }
            }
        }

        // La hoja «Sin conexión» encima de todo; el fondo se traga los toques.
        if (hoja) {
            // A full-screen clickable with no ripple and an empty action catches taps, so they
            // never reach the map or the panel below the sheet.
            Box(
                Modifier.fillMaxSize().clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {},
            ) {
                EsquiSinConexionHoja(descarga, { hoja = false })
            }
        }
    }
}

/**
 * claro true draws a translucent dark disc with no shadow and a white icon. claro false draws a
 * near-opaque white disc with a 4dp shadow and a dark icon. The icon has no description of its
 * own, because the semantics on the box supply it once.
 */
@Composable
fun EsquiPlano3DBotonCerrar(
    descripcion: String,
    claro: Boolean,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .padding(start = 12.dp, top = 8.dp)
            .size(40.dp)
            .shadow(if (claro) 0.dp else 4.dp, CircleShape)
            .clip(CircleShape)
            .background(if (claro) Color.Black.copy(alpha = 0.45f) else Color.White.copy(alpha = 0.9f))
            .clickable(onClick = onClick)
            .semantics { contentDescription = descripcion },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Close,
            null,
            Modifier.size(20.dp),
            if (claro) Color.White else Tinta.negro,
        )
    }
}

/**
 * A rounded banner placed 64dp from the top, so it sits below the close button. The offline flag
 * adds a second line suggesting a download beforehand.
 */
@Composable
private fun AvisoErrorPlano(
    texto: String,
    offline: Boolean,
    en: Boolean,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 64.dp, end = 16.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xD9DC2626))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(texto, color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center)
        if (offline) {
            Text(
                EsquiPlano3DTextos.t(
                    en,
                    "Para usarlo sin cobertura, descárgalo antes con el botón de descarga del plano.",
                ),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Bottom panel anchored to the foot of the map area. Tapping the handle toggles between 90% and
 * 50% of the available height, and dragging down shrinks the panel.
 */
@Composable
private fun PanelFichaPlano(
    es: Boolean,
    alAlternar: () -> Unit,
    alCerrar: () -> Unit,
    contenido: @Composable () -> Unit,
) {
    val dens = LocalDensity.current
    // Desplazamiento del arrastre en px
    var drag by remember { mutableFloatStateOf(0f) }
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // For example, with 800dp available the panel is 720dp expanded or 400dp collapsed.
        val maxAlto = maxHeight * if (es) 0.9f else 0.5f
        // Upward drags are negative and are clamped to 0, so the panel never grows past its size.
        val dragDp = with(dens) { drag.coerceAtLeast(0f).toDp() }
        val forma = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)
        // La altura mengua según se arrastra hacia abajo, sin bajar de 80dp
        Column(
            Modifier
                .fillMaxWidth()
                .height((maxAlto - dragDp).coerceAtLeast(80.dp))
                .shadow(12.dp, forma)
                .clip(forma),
        ) {
            FondoNieve(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize()) {
                    // Deltas arrive in pixels, positive downward, and pile up in drag until
                    // release.
                    val dragState = rememberDraggableState { d -> drag += d }
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(26.dp)
                            .clickable(onClick = alAlternar)
                            .draggable(
                                state = dragState,
                                orientation = Orientation.Vertical,
                                onDragStopped = { v ->
                                    val bajado = with(dens) { drag.toDp() }
                                    if (bajado > 80.dp || v > 1500f) {
                                        // A dismissal collapses an expanded panel and closes a
                                        // collapsed one. Either way drag returns to 0, so the
                                        // panel snaps back to its size.
                                        if (es) alAlternar() else alCerrar()
                                    }
                                    drag = 0f
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            Modifier
                                .width(40.dp)
                                .height(5.dp)
                                .clip(RoundedCornerShape(50))
                                .background(Color.Black.copy(alpha = 0.22f)),
                        )
                    }
                    // The card content scrolls inside whatever height remains below the handle.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp)
                            .padding(bottom = 16.dp),
                    ) { contenido() }
                }
            }
        }
    }
}

/** Abre fuera de la app (navegador, mapas) una dirección que no es una ruta propia. */
fun esquiPlano3DAbrirFuera(c: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity. If no app can
    // handle the address, runCatching swallows the exception and nothing happens.
    runCatching { c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
