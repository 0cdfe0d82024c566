package com.belradex.fitxo

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    val parametros = remember(ruta) { EsquiPlano3DLogica.parametros(ruta) }
    val slug = parametros["estacion"]?.takeIf { it.isNotEmpty() } ?: "sierra-nevada"
    val destino = remember(ruta) { EsquiRutaLogica.destino(parametros["destino"]) }
    val titulo = parametros["titulo"]?.takeIf { it.isNotEmpty() } ?: textoSegunIdioma(en, "tu destino")

    // Con `fichaDePrueba` inyectada (preview) todo ya está listo: sin esperas ni carga.
    val fichaSt = remember { mutableStateOf<EsquiRutaFicha?>(fichaDePrueba) }
    val lineasSt = remember { mutableStateOf<List<EsquiRutaLogica.LineaRuta>?>(lineas) }
    val cargado = remember { mutableStateOf(fichaDePrueba != null) }

    // Origen elegido: 0 = Borreguiles, 1 = mi ubicación, 2 = Pradollano.
    val origenIdx = remember { mutableStateOf(0) }
    // Nivel de esquí del usuario
    val nivelSt = remember { mutableStateOf(EsquiRutaLogica.Nivel.FACIL) }
    val posicion = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val localizando = remember { mutableStateOf<Any?>(null) }
    val faltaGps = remember { mutableStateOf(false) }
    // From here on, `ruta` means the computed result, not the route parameter.
    val ruta = remember { mutableStateOf<EsquiRutaLogica.Resultado?>(null) }
    // Pantalla de detalle del plano, encima de esta pantalla principal.
    val detalle = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    if (fichaDePrueba == null) LaunchedEffect(slug) {
        fichaSt.value = EsquiRutaDatos.ficha(context, slug)
        // Marked loaded as soon as the ficha arrives, before the lines are read, so the screen can
        // show it while the lines are still loading.
        cargado.value = true
        // Lee las pistas con el criterio de pistas-hoy, no con las pistas del mapa.
        val estacion = EsquiPistasHoyMapa.estacion(context, slug, fichaSt.value?.mapa)
        lineasSt.value = EsquiRutaLogica.lineas(estacion)
    }

    // Calcula la ruta hasta el destino según la elección. Si elige ubicación y aún
    // no hay posición, el resultado queda vacío.
    LaunchedEffect(fichaSt.value, lineasSt.value, origenIdx.value, posicion.value, nivelSt.value, en, millas) {
        // The effect restarts whenever a key changes, and it does nothing until the ficha, the
        // lines and a destination all exist.
        val f = fichaSt.value ?: return@LaunchedEffect
        val l = lineasSt.value ?: return@LaunchedEffect
        val dest = destino ?: return@LaunchedEffect
        val eleccion = origenIdx.value
        // Any index other than 0 or 2 uses the GPS position, which is null until one is received.
        val elegido = when (eleccion) {
            0 -> EsquiRutaLogica.Origen.Borreguiles
            2 -> EsquiRutaLogica.Origen.Pradollano
            else -> posicion.value?.let { EsquiRutaLogica.Origen.Posicion(it.first, it.second) }
        }
        // Clears the previous result so an older route is not shown while there is no position.
        if (elegido == null) { ruta.value = null; return@LaunchedEffect }
        // With preview data the route is computed inline. Otherwise it is computed on
        // `Dispatchers.Default`.
        ruta.value = if (fichaDePrueba != null) EsquiRutaLogica.ruta(f, l, elegido, dest, nivelSt.value, en, millas)
        else withContext(Dispatchers.Default) { EsquiRutaLogica.ruta(f, l, elegido, dest, nivelSt.value, en, millas) }
    }

    val lanzador = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permisos ->
        alRecibirPermisos(scope, localizando, faltaGps, context, en, posicion, permisos)
    }

    FondoNieve(null) {
        EsquiRutaContenido(nav, destino, en, millas, titulo, context, scope, lanzador, origenIdx, localizando, posicion, faltaGps, nivelSt, fichaSt, ruta, cargado, lineasSt, detalle)
    }
    // Recubre la pantalla hasta volver.
    val rutaResultado = ruta.value
    val fichaFinal = fichaSt.value
    // The plan overlay is shown only when a route exists.
    if (detalle.value && rutaResultado is EsquiRutaLogica.Resultado.Hay && fichaFinal != null) {
        // Back closes the overlay instead of leaving the screen.
        BackHandler { detalle.value = false }
        EsquiRutaPlano(fichaFinal, rutaResultado.ruta, titulo, origenIdx.value, en, millas, lineasSt.value ?: emptyList()) { detalle.value = false }
    }
}
