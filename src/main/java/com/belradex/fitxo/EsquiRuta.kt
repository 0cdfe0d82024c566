/*
 * Shows how to get from a chosen starting point to a ski destination over pistes and lifts, and
 * draws that route on a plan. EsquiRutaPantalla parses its parameters, loads the resort sheet and
 * then the route lines, and keeps every piece of screen state in MutableState holders that it
 * passes down to EsquiRutaContenido and the private helpers. An effect keyed on the sheet, lines,
 * origin, position and level recomputes the route whenever any of them changes. Location goes
 * through a permission launcher and localizar, which fill the position or a notice. When the user
 * asks, a detail overlay shows the route on a 3D plan or a GPS map.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the screen state and the two effects; with fichaDePrueba given, no loading runs and the
 * route is computed on the calling thread.
 */
@Composable
fun EsquiRutaPantalla(
    ruta: String,
    nav: Navegador,
    /** Solo para previsualizar con datos simulados: evita la carga de datos. */
    fichaDePrueba: EsquiRutaFicha? = null,
    /** Solo simulación: las pistas con las que se calcula la ruta (mismo criterio que pistas-hoy). */
    lineas: List<EsquiRutaLogica.LineaRuta>? = null,
) {
    val context = LocalContext.current
    val en = Idioma.en(context)
    val millas = GpsGrabadora.millas(context)
    // Keyed on the route string, so the parameters are parsed again only when the screen is opened
    // with a different route.
    val parametros = remember(ruta) { EsquiPlano3DLogica.parametros(ruta) }
    // A missing or empty "estacion" parameter falls back to "sierra-nevada"; this slug keys the
    // loading effect below.
    val slug = parametros["estacion"]?.takeIf { it.isNotEmpty() } ?: "sierra-nevada"
    // May be null when the parameter is missing or not recognised, which later shows the "don't
    // know where you want to go" notice and stops route computation.
    val destino = remember(ruta) { EsquiRutaLogica.destino(parametros["destino"]) }
    val titulo = parametros["titulo"]?.takeIf { it.isNotEmpty() } ?: st(en, "tu destino")

    // Con `fichaDePrueba` inyectada (preview) todo ya está listo: sin esperas ni carga.
    val fichaSt = remember { mutableStateOf<EsquiRutaFicha?>(fichaDePrueba) }
    // Preview lines are used directly; otherwise the loading effect fills this after the sheet
    // arrives.
    val lineasSt = remember { mutableStateOf<List<EsquiRutaLogica.LineaRuta>?>(lineas) }
    // Becomes true once the sheet load has finished, whether or not a sheet was found, so a null
    // sheet can be told apart from one still loading.
    val cargado = remember { mutableStateOf(fichaDePrueba != null) }

    // Origen elegido: 0 = Borreguiles, 1 = mi ubicación, 2 = Pradollano.
    val origenIdx = remember { mutableStateOf(0) }
    // Nivel de esquí del usuario
    val nivelSt = remember { mutableStateOf(EsquiRutaLogica.Nivel.FACIL) }
    // The last location fix; once set, it is reused on later switches to "my location" without
    // locating again.
    val posicion = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Holds the notice text shown when locating fails or permission is refused; it is passed on as
    // the aviso and errorTexto state.
    val localizando = remember { mutableStateOf<String?>(null) }
    // True while a location lookup runs; localizar and the content read it as their busy flag.
    val faltaGps = remember { mutableStateOf(false) }
    // From here on, `ruta` names this result state, not the route string parameter, which was only
    // read above.
    val ruta = remember { mutableStateOf<EsquiRutaLogica.Resultado?>(null) }
    // Pantalla de detalle del plano, encima de esta pantalla principal.
    val detalle = remember { mutableStateOf(false) }
    // Location lookups launched by localizar run in this scope.
    val scope = rememberCoroutineScope()

    // Reads the sheet first, because the piste lines are read with the sheet's map; between the
    // two steps `cargado` is true while the lines are still null, which shows the "loading the
    // map" spinner.
    if (fichaDePrueba == null) LaunchedEffect(slug) {
        fichaSt.value = EsquiRutaDatos.ficha(context, slug)
        cargado.value = true
        // Lee las pistas con el criterio de pistas-hoy, no con las pistas del mapa.
        val estacion = EsquiPistasHoyMapa.estacion(context, slug, fichaSt.value?.mapa)
        lineasSt.value = EsquiRutaLogica.lineas(estacion)
    }

    // Calcula la ruta hasta el destino según la elección. Si elige ubicación y aún
    // no hay posición, el resultado queda vacío.
    LaunchedEffect(fichaSt.value, lineasSt.value, origenIdx.value, posicion.value, nivelSt.value, en, millas) {
        // Any missing input ends the run without touching `ruta.value`, so an earlier result stays
        // in place.
        val f = fichaSt.value ?: return@LaunchedEffect
        val l = lineasSt.value ?: return@LaunchedEffect
        val dest = destino ?: return@LaunchedEffect
        // Index 1, and any index other than 0 or 2, means the user's position; it gives null while
        // there is no fix yet.
        val eleccion = origenIdx.value
        val elegido = when (eleccion) {
            0 -> EsquiRutaLogica.Origen.Borreguiles
            2 -> EsquiRutaLogica.Origen.Pradollano
            else -> posicion.value?.let { EsquiRutaLogica.Origen.Posicion(it.first, it.second) }
        }
        // Clears the previous route so no result from another origin is shown while waiting for a
        // position.
        if (elegido == null) { ruta.value = null; return@LaunchedEffect }
        // The preview path computes inline; the real path moves the search to Dispatchers.Default
        // to keep it off the main thread.
        ruta.value = if (fichaDePrueba != null) EsquiRutaLogica.ruta(f, l, elegido, dest, nivelSt.value, en, millas)
        else withContext(Dispatchers.Default) { EsquiRutaLogica.ruta(f, l, elegido, dest, nivelSt.value, en, millas) }
    }

    // The result map goes from each requested permission to whether it was granted;
    // onPermisoResultado decides whether to locate.
    val lanzador = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permisos ->
        onPermisoResultado(scope, localizando, faltaGps, context, en, posicion, permisos)
    }

    // Passes the shared states in the order EsquiRutaContenido expects, so the notice text becomes
    // errorTexto, the busy flag becomes buscando and `cargado` becomes sinFicha.
    FondoNieve {
        EsquiRutaContenido(nav, destino, en, millas, titulo, context, scope, lanzador, origenIdx, localizando, posicion, faltaGps, nivelSt, fichaSt, ruta, cargado, lineasSt, detalle)
    }
    // Recubre la pantalla hasta volver.
    val rutaResultado = ruta.value
    val fichaFinal = fichaSt.value
    // The overlay is composed only while all three hold; if the result stops being Hay, it hides
    // but `detalle` stays true, so it appears again with the next Hay result.
    if (detalle.value && rutaResultado is EsquiRutaLogica.Resultado.Hay && fichaFinal != null) {
        // Composed only with the overlay, so back closes the plan instead of leaving the screen.
        BackHandler { detalle.value = false }
        // Lines still loading are passed as an empty list.
        EsquiRutaPlano(fichaFinal, rutaResultado.ruta, titulo, origenIdx.value, en, millas, lineasSt.value ?: emptyList()) { detalle.value = false }
    }
}

/**
 * Picks the text for the given flag from EsquiGrabacionTextos; every visible string on this screen
 * goes through it.
 */
private fun st(en: Boolean, es: String): String = EsquiGrabacionTextos.t(en, es)

private fun ficha(state: MutableState<EsquiRutaFicha>): EsquiRutaFicha = state.value

private fun lineas(state: MutableState<List<EsquiRutaLogica.LineaRuta>>): List<EsquiRutaLogica.LineaRuta> =
    state.value

private fun estaActivo(state: MutableState<Boolean>): Boolean = state.value

private fun setActivo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leerEntero(state: MutableState<Int>): Int = state.value

private fun setEntero(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun nivel(state: MutableState<EsquiRutaLogica.Nivel>): EsquiRutaLogica.Nivel = state.value

private fun posicion(state: MutableState<Pair<Double, Double>?>): Pair<Double, Double>? = state.value

private fun estaLocalizando(state: MutableState<Boolean>): Boolean = state.value

private fun setLocalizando(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun aviso(state: MutableState<String?>): String? = state.value

private fun resultado(state: MutableState<EsquiRutaLogica.Resultado>): EsquiRutaLogica.Resultado = state.value

private fun ocupado(state: MutableState<Boolean>): Boolean = state.value

private fun setOcupado(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Same text lookup as st, under the name the content composable uses.
 */
private fun textoPara(formal: Boolean, es: String): String = st(formal, es)

/**
 * Reads the chosen origin: 0, 1 or 2, in the order of the origin selection bar.
 */
private fun indiceDesde(state: MutableState<Int>): Int = state.value

private fun errorMensaje(state: MutableState<String?>): String? = state.value

private fun estaBuscando(state: MutableState<Boolean>): Boolean = state.value

private fun mapaCargado(state: MutableState<List<EsquiRutaLogica.LineaRuta>?>): List<EsquiRutaLogica.LineaRuta>? = state.value

private fun nivelElegido(state: MutableState<EsquiRutaLogica.Nivel>): EsquiRutaLogica.Nivel = state.value

private fun cambiarNivel(state: MutableState<EsquiRutaLogica.Nivel>, value: EsquiRutaLogica.Nivel) {
    state.value = value
}

private fun seleccionarNivelRuta(value: EsquiRutaLogica.Nivel, state: MutableState<EsquiRutaLogica.Nivel>) {
    state.value = value
}

private fun esquiRutaPantallaSetNivel(state: MutableState<EsquiRutaLogica.Nivel>, value: EsquiRutaLogica.Nivel) {
    state.value = value
}

/**
 * Reads the "finished loading" flag, so true here means the sheet load is done, not that a sheet
 * is missing.
 */
private fun sinFichaPendiente(state: MutableState<Boolean>): Boolean = state.value

private fun fichaActual(state: MutableState<EsquiRutaFicha?>): EsquiRutaFicha? = state.value

private fun resultadoActual(state: MutableState<EsquiRutaLogica.Resultado?>): EsquiRutaLogica.Resultado? = state.value

private fun rutaInicioActual(state: MutableState<Pair<Double, Double>?>): Pair<Double, Double>? = state.value

private fun marcarPasos(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setAviso(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPosicion(state: MutableState<Pair<Double, Double>?>, value: Pair<Double, Double>) {
    state.value = value
}

// Con la guía lista, pinta las marcas de la ruta y encuadra su caja.
private fun esquiRutaPlanoMensaje(
    puente: EsquiPlano3DPuente,
    marcas: List<EsquiPlano3DMarca>,
    ruta: EsquiRutaLogica.Ruta,
    m: EsquiPlano3DLogica.Mensaje,
) {
    // Reacts only to the Listo message; other messages from the plan are ignored.
    if (m is EsquiPlano3DLogica.Mensaje.Listo) {
        // The box is passed only when it has exactly four values; otherwise null goes in its
        // place.
        puente.js(EsquiPlano3DLogica.jsMarcas(marcas, false, ruta.caja.takeIf { it.size == 4 }, false))
    }
}

// Localiza al usuario (GPS). Al terminar rellena la posición; si no hay
// señal, muestra un aviso.
private fun localizar(
    scope: CoroutineScope,
    aviso: MutableState<String?>,
    localizando: MutableState<Boolean>,
    context: android.content.Context,
    en: Boolean,
    posicion: MutableState<Pair<Double, Double>?>,
) {
    // Clears any earlier notice and raises the busy flag before the coroutine starts, so "looking
    // for where you are" shows at once.
    setAviso(aviso, null)
    setLocalizando(localizando, true)
    scope.launch {
        val p = EsquiRutaDatos.ubicacion(context)
        // The busy flag is lowered before checking the result, so it ends false on both the
        // failure and the success path.
        setLocalizando(localizando, false)
        // A null fix keeps any earlier position and shows a notice that suggests Borreguiles
        // instead.
        if (p == null) {
            setAviso(aviso, st(en,
                "No consigo saber dónde estás (sin señal de GPS). Prueba otra vez en un momento o elige Borreguiles."))
        } else {
            setPosicion(posicion, p)
        }
    }
}

private fun onPermisoResultado(
    scope: CoroutineScope,
    aviso: MutableState<String?>,
    localizando: MutableState<Boolean>,
    context: android.content.Context,
    en: Boolean,
    posicion: MutableState<Pair<Double, Double>?>,
    r: Map<String, Boolean>,
) {
    // Either permission is enough: with fine denied and coarse granted, `burda` is true and
    // locating still starts.
    val fina = r[android.Manifest.permission.ACCESS_FINE_LOCATION] == true
    val burda = r[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true
    if (fina || burda) localizar(scope, aviso, localizando, context, en, posicion)
    else setAviso(aviso, st(en,
        "FitXO no tiene permiso para saber dónde estás. Actívalo en Ajustes → FitXO → Ubicación («Mientras se usa la app»)."))
}

/**
 * Handles a tap on the origin bar: stores the index, clears the notice and, for "my location",
 * makes sure a position is on its way.
 */
private fun cambiarDesde(
    context: android.content.Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    indice: MutableState<Int>,
    aviso: MutableState<String?>,
    posicion: MutableState<Pair<Double, Double>?>,
    scope: CoroutineScope,
    localizando: MutableState<Boolean>,
    en: Boolean,
    i: Int,
) {
    // The index is stored even when locating fails, so the location notice shows under "my
    // location".
    setEntero(indice, i)
    setAviso(aviso, null)
    // Al pasar a «mi ubicación» sin posición todavía: localizar si ya hay permiso,
    // si no, pedirlo.
    if (i == 1 && posicion(posicion) == null) {
        if (EsquiGrabacionServicio.tienePermiso(context)) {
            localizar(scope, aviso, localizando, context, en, posicion)
        } else {
            // Asks for both location permissions at once; the answer comes back through the
            // launcher to onPermisoResultado.
            launcher.launch(arrayOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
}

/**
 * Contenido de la pantalla de ruta sobre el fondo de nieve: la cabecera, la
 * elección del origen y del nivel, y la ruta, el aviso o la espera que toque.
 */
@Composable
internal fun BoxScope.EsquiRutaContenido(
    navegador: Navegador,
    destino: EsquiRutaLogica.Destino?,
    formal: Boolean,
    precisa: Boolean,
    nombreDestino: String,
    context: Context,
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    desdeIndice: MutableState<Int>,
    errorTexto: MutableState<String?>,
    rutaInicio: MutableState<Pair<Double, Double>?>,
    buscando: MutableState<Boolean>,
    nivel: MutableState<EsquiRutaLogica.Nivel>,
    fichaEstado: MutableState<EsquiRutaFicha?>,
    resultadoEstado: MutableState<EsquiRutaLogica.Resultado?>,
    sinFicha: MutableState<Boolean>,
    mapa: MutableState<List<EsquiRutaLogica.LineaRuta>?>,
    pasos: MutableState<Boolean>
) {
    // Bottom padding of 120 dp leaves room below the scrolled content for whatever sits over the
    // bottom of the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        EsquiGrabacionCabecera(textoPara(formal, "Cómo llegar"), navegador.atras)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier.size(42.dp).clip(CircleShape).background(colorHex("#1E7FD8")),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Flag,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            }
            Column(Modifier.weight(1f)) {
                Text(
                    text = String.format(Locale.ROOT, textoPara(formal, "A %s"), nombreDestino),
                    color = Tinta.negro,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Text(
                    text = textoPara(formal, "Por las pistas y los remontes"),
                    color = Tinta.grisTexto,
                    fontSize = 15.sp
                )
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth().sobreTarjetaNieve(),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = textoPara(formal, "Desde"),
                color = Tinta.negro,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Label order must match the indices read in the route effect: 0 Borreguiles, 1 my
            // position, 2 Pradollano.
            BarraSeleccion(
                listOf("Borreguiles", textoPara(formal, "Mi posición"), "Pradollano"),
                indiceDesde(desdeIndice)
            ) { i ->
                cambiarDesde(context, launcher, desdeIndice, errorTexto, rutaInicio, scope, buscando, formal, i)
            }
            // The explanation follows the chosen origin; for "my location" it changes while a
            // lookup is running.
            Text(
                text = when (indiceDesde(desdeIndice)) {
                    0 -> textoPara(formal, "La llegada de los telecabinas a Borreguiles.")
                    2 -> textoPara(formal, "La salida del telecabina Al-Ándalus, en Pradollano.")
                    else -> textoPara(
                        formal,
                        if (estaBuscando(buscando)) "Buscando dónde estás…"
                        else "Donde estás ahora, en la pista o el remonte más cercano."
                    )
                },
                color = Tinta.grisTexto,
                fontSize = 13.sp
            )
            Spacer(Modifier.size(4.dp))
            Text(
                text = textoPara(formal, "Nivel"),
                color = Tinta.negro,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Labels follow the enum order, so the selected index is the ordinal and a tap at
            // index i maps back to entries[i]; reordering the enum reorders the bar.
            BarraSeleccion(
                EsquiRutaLogica.Nivel.entries.map { textoPara(formal, it.corto) },
                nivelElegido(nivel).ordinal
            ) { i ->
                cambiarNivel(nivel, EsquiRutaLogica.Nivel.entries[i])
            }
        }
        val ficha = fichaActual(fichaEstado)
        val resultado = resultadoActual(resultadoEstado)
        // Branch order sets priority: no destination first, then a location notice (only for
        // origin 1), then a missing sheet, then the result, and the spinner last.
        when {
            destino == null -> EsquiRutaAviso(
                textoPara(formal, "No sé adónde quieres ir."),
                Icons.Filled.Warning
            )
            indiceDesde(desdeIndice) == 1 && errorMensaje(errorTexto) != null -> EsquiRutaAviso(
                errorMensaje(errorTexto)!!,
                Icons.Filled.LocationOff
            )
            // Shown only after loading has finished and still left no sheet; before that the
            // spinner branch applies.
            sinFichaPendiente(sinFicha) && ficha == null -> EsquiRutaAviso(
                textoPara(formal, "No tengo la ficha de la estación en el móvil. Ábrela una vez con cobertura."),
                Icons.Filled.Map
            )
            // Ficha y mapa listos, y si se sale desde la posición, ya encontrada
            ficha != null && mapaCargado(mapa) != null &&
                (indiceDesde(desdeIndice) != 1 || !estaBuscando(buscando) && rutaInicioActual(rutaInicio) != null) ->
                when (resultado) {
                    is EsquiRutaLogica.Resultado.Hay -> EsquiRutaPasos(resultado.ruta, ficha, formal, precisa) {
                        // Only sets the flag; EsquiRutaPantalla decides whether the overlay can
                        // show.
                        marcarPasos(pasos, true)
                    }
                    is EsquiRutaLogica.Resultado.SinRuta -> Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // `con` is a level that does have a route; null means no level reaches the
                        // destination from this origin.
                        val con = resultado.con
                        EsquiRutaAviso(
                            if (con == null) {
                                textoPara(formal, "No encuentro cómo llegar por las pistas desde aquí.")
                            } else {
                                String.format(
                                    Locale.ROOT,
                                    textoPara(formal, "Con «%s» no hay forma de llegar."),
                                    textoPara(formal, nivelElegido(nivel).largo)
                                )
                            },
                            Icons.Filled.Warning
                        )
                        if (con != null) {
                            EsquiGrabacionBotonCristal(
                                String.format(
                                    Locale.ROOT,
                                    textoPara(formal, "Ver la ruta con «%s»"),
                                    textoPara(formal, con.largo)
                                ),
                                Icons.Filled.NorthEast,
                                Color(0xFFFF9500),
                                Modifier.fillMaxWidth()
                            ) {
                                // Changing the level changes a key of the route effect, which
                                // recomputes with the suggested level.
                                seleccionarNivelRuta(con, nivel)
                            }
                        }
                    }
                    is EsquiRutaLogica.Resultado.Lejos -> EsquiRutaAviso(
                        String.format(
                            Locale.ROOT,
                            textoPara(
                                formal,
                                "Estás a %s de la pista o el remonte más cercano: lejos de las pistas. Elige Borreguiles o Pradollano."
                            ),
                            EsquiPlano3DFichaLogica.distancia(resultado.metros, precisa, formal)
                        ),
                        Icons.Filled.LocationOff
                    )
                    is EsquiRutaLogica.Resultado.YaEstas -> EsquiRutaAviso(resultado.texto, Icons.Filled.CheckCircle)
                    is EsquiRutaLogica.Resultado.SinDatos -> EsquiRutaAviso(resultado.texto, Icons.Filled.Map)
                    else -> {}
                }
            else -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Tinta.turquesa,
                    strokeWidth = 2.dp
                )
                // When the lines are loaded but the spinner still shows, the wait is for the
                // position, so the text switches to "looking for where you are".
                Text(
                    text = textoPara(
                        formal,
                        if (mapaCargado(mapa) == null) "Cargando el mapa de las pistas…"
                        else "Buscando dónde estás…"
                    ),
                    color = Tinta.grisTexto,
                    fontSize = 15.sp
                )
            }
        }
        // Credits the sheet's attribution, or the OpenStreetMap text when there is no sheet yet.
        Text(
            text = String.format(
                Locale.ROOT,
                textoPara(
                    formal,
                    "Calculado en el móvil con el mapa de la estación (%s): funciona sin cobertura. Los tiempos son aproximados y no saben qué pistas o remontes están cerrados hoy."
                ),
                ficha?.atribucion ?: textoPara(formal, "© colaboradores de OpenStreetMap")
            ),
            color = Tinta.grisTexto,
            fontSize = 11.sp
        )
    }
}

/**
 * Lists the route as numbered rows: a summary, the departure, one row per step and a final arrival
 * row, then a button that calls onVerEnPlano.
 */
@Composable
private fun EsquiRutaPasos(
    ruta: EsquiRutaLogica.Ruta,
    ficha: EsquiRutaFicha,
    enCatalan: Boolean,
    conDetalle: Boolean,
    onVerEnPlano: () -> Unit,
) {
    // Local shorthand for the text lookup with this composable's flag.
    fun t(s: String): String = EsquiGrabacionTextos.t(enCatalan, s)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                Icons.Filled.AccessTime,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Tinta.negro,
            )
            Text(
                ruta.resumen(enCatalan, conDetalle),
                color = Tinta.negro,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(ruta.salida, color = Tinta.grisTexto, fontSize = 15.sp)

        // Steps are numbered from 1; with three steps they read 1 to 3 and the arrival row reads
        // 4.
        ruta.pasos.forEachIndexed { i, paso ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.94f))
                    .padding(10.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(Modifier.width(46.dp), contentAlignment = Alignment.Center) {
                    when (val elegido = paso.elegido) {
                        is EsquiRutaLogica.Elegido.Remonte -> {
                            // Falls back to the "cablecar.fill" icon name when the sheet has no
                            // lift with that id or the lift has no icon name.
                            EsquiEstacionIconoRemonte(ficha.remonte(elegido.id)?.sf ?: "cablecar.fill", 30.dp)
                        }
                        is EsquiRutaLogica.Elegido.Pista -> {
                            // The second argument is true only when the sheet's piste color is
                            // "negra".
                            EsquiPlano3DPlacaPista(paso.hex, ficha.pista(elegido.id)?.color == "negra")
                        }
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        "${i + 1}. ${paso.texto}",
                        color = Tinta.negro,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(paso.detalle, color = Tinta.grisTexto, fontSize = 12.sp)
                }
            }
        }

        // Última fila: la llegada, marcada con una bandera
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White.copy(alpha = 0.94f))
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(Modifier.width(46.dp), contentAlignment = Alignment.Center) {
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(colorHex("#1E7FD8")),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Flag,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.White,
                    )
                }
            }
            Text(
                "${ruta.pasos.size + 1}. ${ruta.llegada}",
                modifier = Modifier.weight(1f),
                color = Tinta.negro,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // Lets the caller open the overlay; EsquiRutaContenido sets the detail flag here.
        EsquiGrabacionBotonCristal(
            t("Ver en el plano"),
            Icons.Filled.Map,
            colorHex("#1E7FD8"),
            Modifier.fillMaxWidth(),
            onVerEnPlano,
        )
    }
}

/**
 * Full-screen overlay that shows the route on the 3D plan when the resort has one, and otherwise
 * on a GPS map, with a header card and a scrollable step list on top.
 */
@Composable
fun EsquiRutaPlano(
    f: EsquiRutaFicha,
    ruta: EsquiRutaLogica.Ruta,
    titulo: String,
    indice: Int,
    catalan: Boolean,
    completo: Boolean,
    lineas: List<EsquiRutaLogica.LineaRuta>,
    cerrar: () -> Unit,
) {
    // Computed once per route and used both for the 3D mode and for the GPS map's marks and
    // framing.
    val linea = remember(ruta) { EsquiRutaLogica.linea(ruta) }
    // Bottom padding is the navigation bar inset plus 80 dp, and the column below adds 8 dp more.
    val inferior = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 80.dp
    Box(Modifier.fillMaxSize().background(ESQUI_PLANO_3D_BRUMA).clickable(enabled = false) {}) {
        // Chooses the map by the sheet id: a 3D plan when one exists, otherwise a GPS map.
        if (EsquiPlano3DLogica.tienePlano3D(f.id)) {
            val puente = rememberEsquiPlano3DPuente()
            // The marks depend on the origin index and the text flag, so they are rebuilt when
            // either changes.
            val marcas = remember(ruta, indice, catalan) { EsquiRutaDatos.marcas(ruta, titulo, indice, catalan) }
            PlanoEsqui3D(
                modifier = Modifier.fillMaxSize(),
                estacion = f.id,
                modo = EsquiPlano3DModo.Vivo(ruta = linea.reversed(), seguir = false),
                puente = puente,
                alMensaje = { esquiRutaPlanoMensaje(puente, marcas, ruta, it) },
            )
            // The spinner hides as soon as the plan reports an error, even if it still says it is
            // loading.
            if (puente.cargando && puente.error == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colorHex("#1E7FD8"))
                }
            }
        } else {
            // Sin plano 3D: mapa GPS con cada tramo de la ruta (borde blanco y color del paso)
            val segmentos = remember(ruta) {
                buildList {
                    for (paso in ruta.pasos) {
                        if (paso.puntos.size > 1) {
                            add(LineaMapa(paso.puntos, Color.White, 9f))
                            add(LineaMapa(paso.puntos, colorHex(paso.hex, Color(0xFF8A8F98)), 6f))
                        }
                    }
                }
            }
            MapaGps(
                modifier = Modifier.fillMaxSize(),
                lineas = segmentos,
                marcas = listOfNotNull(
                    linea.firstOrNull()?.let { MarcaMapa(it.first.toDouble(), it.second.toDouble(), Color(0xFF16A34A)) },
                    linea.lastOrNull()?.let { MarcaMapa(it.first.toDouble(), it.second.toDouble(), colorHex("#1E7FD8")) },
                ),
                encuadre = linea,
            )
        }
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = inferior + 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().esquiGrabacionCristal(RoundedCornerShape(16.dp)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(String.format(Locale.ROOT, st(catalan, "A %s"), titulo), color = Tinta.Negro, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Text(ruta.resumen(catalan, completo), color = Tinta.GrisTexto, fontSize = 15.sp)
                }
                EsquiGrabacionRedondo(Icons.Filled.Close, st(catalan, "Cerrar"), 40.dp, cerrar)
            }
            // Takes the spare height so the step list sits at the bottom, above the computed
            // padding.
            Spacer(Modifier.weight(1f))
            // Caps the step list at 190 dp and scrolls inside it, so long routes do not cover the
            // map.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 190.dp)
                    .esquiGrabacionCristal(RoundedCornerShape(16.dp)).verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                ruta.pasos.forEachIndexed { numero, paso ->
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Dot in the step's color, grey when colorHex falls back.
                        Box(Modifier.padding(top = 4.dp).size(10.dp).clip(CircleShape).background(colorHex(paso.hex, Color(0xFF8A8F98))))
                        Text("${numero + 1}. ${paso.texto}", color = Tinta.Negro, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Arrival numbered after the last step, matching the list on the main screen.
                Text("${ruta.pasos.size + 1}. ${ruta.llegada}", color = Tinta.Negro, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// Selecciona el nivel pulsado
private fun esquiRutaPantallaNivelClick(nivel: EsquiRutaLogica.Nivel, state: MutableState<EsquiRutaLogica.Nivel>) {
    // Sets the tapped level in the shared state; any change recomputes the route through the
    // effect.
    esquiRutaPantallaSetNivel(state, nivel)
}

/**
 * Grey notice row with an icon and a message, used for every warning and final state on the
 * screen.
 */
@Composable
private fun EsquiRutaAviso(s: String, vector: ImageVector) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFF0F0F0))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(vector, null, modifier = Modifier.size(20.dp), tint = Tinta.grisTexto)
        // Weight 1 gives the text all the width left after the icon, so long messages wrap instead
        // of pushing the icon out.
        Text(s, modifier = Modifier.weight(1f), color = Tinta.negro, fontSize = 15.sp)
    }
}
