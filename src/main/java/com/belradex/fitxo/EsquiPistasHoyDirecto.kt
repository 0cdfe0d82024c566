package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.coroutines.cancellation.CancellationException

/**
 * El estado en vivo DURANTE la grabación de un descenso: te ubica en la estación más cercana
 * (se autodetecta por tu posición) y pregunta al servidor, con un posteo pequeño, qué tienes
 * ahora: el texto, su color y si vas en remonte.
 */
object EsquiPistasHoyDirecto {
    /** Estación más cercana a donde grabas (se recalcula si te sales del área guardada). */
    var estacion by mutableStateOf<EsquiPistasHoyLogica.Estacion?>(null); private set
    /** Texto del estado que devuelve el servidor. */
    var texto by mutableStateOf<String?>(null); private set
    /** Su color, en hex. */
    var hex by mutableStateOf<String?>(null); private set
    var enRemonte by mutableStateOf(false); private set
    /** Aviso al buscar estación (bajando sus pistas o sin pistas aquí). */
    var aviso by mutableStateOf<String?>(null); private set

    private var buscando = false
    private var preguntando = false
    private var reintentarEn = 0L

    fun reiniciar() {
        // Estacion is kept, but the retry wait is cleared so a search can run at once.
        texto = null; hex = null; enRemonte = false; aviso = null; reintentarEn = 0L
    }

    /** Para pruebas: suplanta el último dato sin necesidad de esquiar. */
    fun ponerParaPruebas(e: EsquiPistasHoyLogica.Estacion?, t: String?, h: String?, remonte: Boolean) {
        estacion = e; texto = t; hex = h; enRemonte = remonte
    }

    /** Localiza la estación por tu última posición si hace falta y pide el estado actual. */
    suspend fun cadaRato(c: Context) {
        val ps = EsquiGrabacionMovil.puntos()
        val u = ps.lastOrNull() ?: return
        val est = estacion
        // A new search runs only when there is no station yet or the last point lies outside its
        // bbox.
        if (est == null || !EsquiPistasHoyLogica.contiene(est.bbox, u.lat, u.lon)) {
            buscarEstacion(c, u.lat, u.lon)
        }
        preguntar(c, ps)
    }

    private suspend fun buscarEstacion(c: Context, lat: Double, lon: Double) {
        // This skips overlapping searches and waits out the retry time set by the previous result.
        if (buscando || System.currentTimeMillis() < reintentarEn) return
        buscando = true
        val en = Idioma.en(c)
        try {
            when (val r = EsquiPistasHoyMapa.cerca(c, lat, lon)) {
                is EsquiPistasHoyMapa.Cerca.Lista -> { estacion = r.e; aviso = null }
                is EsquiPistasHoyMapa.Cerca.Bajando -> {
                    aviso = EsquiGrabacionTextos.t(en, "Bajando las pistas de esta estación…")
                    // The server gives the wait in seconds, so 2.5 becomes a retry 2500 ms from
                    // now.
                    reintentarEn = System.currentTimeMillis() + (r.s * 1000).toLong()
                }
                EsquiPistasHoyMapa.Cerca.SinPistas -> {
                    aviso = EsquiGrabacionTextos.t(en, "Sin pistas en el mapa aquí")
                    // Un rato antes de rebuscar
                    reintentarEn = System.currentTimeMillis() + 10 * 60_000L
                }
                // Aviso is left as it was, and the 30-second wait is much shorter than the
                // 10-minute one after SinPistas.
                EsquiPistasHoyMapa.Cerca.SinRed ->
                    // Sin red NO memorices el "no hay estación aquí": corta y reintenta enseguida.
                    reintentarEn = System.currentTimeMillis() + 30_000L
            }
        } finally { buscando = false }
    }

    private suspend fun preguntar(c: Context, ps: List<EsquiGrabacionLogica.Punto>) {
        // Nothing is asked until a station is known.
        if (preguntando || estacion == null) return
        val cuerpo = EsquiPistasHoyLogica.cuerpoAqui(ps) ?: return
        preguntando = true
        try {
            // Any network failure is swallowed and returns early, so the last texto, hex and
            // enRemonte stay on screen until a later call succeeds.
            val raw = runCatching { Red.post("api/movil/pistas", cuerpo) }
                .onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return
            val r = EsquiPistasHoyLogica.aqui(raw)
            if (texto != r.texto) texto = r.texto
            if (hex != r.hex) hex = r.hex
            if (enRemonte != r.remonte) enRemonte = r.remonte
        } finally { preguntando = false }
    }
}
