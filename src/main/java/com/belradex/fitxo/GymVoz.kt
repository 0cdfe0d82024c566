package com.belradex.fitxo

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Voz del entrenamiento de fuerza. El modo de las frases sale de los avisos de voz del GPS y
 * solo se habla cuando suena en los cascos, con la sesión en curso, sin pausa y fuera del guiado.
 */
object GymVoz {
    private lateinit var app: Context
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var sesionId: String? = null
    private var enCurso = false
    private var pausado = false
    var enGuiado = false
    private var ejs: List<VozGymLogica.Ejercicio> = emptyList()
    private var guia = VozGymLogica.Guia()
    private var finDescanso: Long? = null
    private var reloj: Job? = null
    private var ultimoFin = 0L
    private var pendiente: Job? = null
    private var empezadaDicha: String? = null

    private fun activa() = sesionId != null && enCurso && !pausado && !enGuiado && RelojArranque.cascos(app)

    /** Cada sesión que manda el reloj. Reinicia la guía al cambiar de sesión, dice «Empieza»
     *  si está recién arrancada y, mientras dura, anuncia la última serie hecha. */
    fun ver(c: Context, s: JsonObject) {
        app = c.applicationContext
        val id = s.s("id") ?: return
        if (id != sesionId) {            // otra sesión → nueva guía, sin arrastre de la anterior
            sesionId = id
            ejs = emptyList(); guia = VozGymLogica.Guia(null)
            finDescanso = null; ultimoFin = 0
            // Cancels timers of the previous session so they cannot speak over the new one.
            reloj?.cancel(); pendiente?.cancel()
        }
        val libras = app.getSharedPreferences("fitxo", 0).getBoolean("pesoLibras", false)
        val nuevos = VozGymLogica.desdeSesion(s, libras)
        val anteriores = ejs; ejs = nuevos
        enCurso = s.b("enCurso"); pausado = s.b("pausado")
        // An ended session drops any pending rest end.
        if (!enCurso) { reloj?.cancel(); finDescanso = null; return }
        // Con ruta no se anuncia nada desde aquí.
        if (s.o("ruta") != null) return
        // «Empieza» una sola vez por sesión, si está recién arrancada.
        val recienArrancada = (s.entero("hechas") ?: 0) == 0 && (s.entero("segundos") ?: 0) < 300
        // empezadaDicha is not reset on a session change, so «Empieza» is said at most once per
        // session id.
        if (recienArrancada && !pausado && empezadaDicha != id) {
            empezadaDicha = id; decir(VozGymLogica.Momento.Empieza); return
        }
        // The first snapshot of a session has no baseline, so sets already done are not announced.
        if (anteriores.isEmpty()) return
        // Only the last of the newly finished sets is announced, and only when there was an
        // earlier snapshot to compare against.
        val nuevasHechas = VozGymLogica.recienHechas(anteriores, nuevos).lastOrNull() ?: return
        // Anuncia la última serie hecha tras un pequeño margen, con lo que quede de descanso.
        pendiente?.cancel()
        pendiente = alcance.launch {
            delay(1200)
            // The remaining rest is read after the delay, so a rest started meanwhile counts. For
            // example, 45,400 ms left rounds to 45, and a rest already over gives 0.
            val rest = finDescanso?.let { max(0, ((it - System.currentTimeMillis()) / 1000.0).roundToInt()) } ?: 0
            decir(VozGymLogica.Momento.SerieHecha(rest), nuevasHechas)
        }
    }

    /** Un descanso ha empezado (en el reloj). Lo recordamos para anunciarlo diez antes y dar «finalizado». */
    fun descanso(c: Context, n: Int) {
        app = c.applicationContext
        reloj?.cancel()
        if (n <= 0) { finDescanso = null; return }
        val fin = System.currentTimeMillis() + n * 1000L
        finDescanso = fin
        reloj = alcance.launch {
            // «Quedan 10» solo si el entrenador va por voz.
            if (n > 25 && GpsGrabadora.avisosVoz(app) == AvisosVozGps.ENTRENADOR) {
                delay((n - 10) * 1000L)
                decir(VozGymLogica.Momento.Quedan(10))
            }
            // Recomputed because the warning delay and speech may have used time. Never negative.
            val resto = fin - System.currentTimeMillis()
            if (resto > 0) delay(resto)
            terminaDescanso()
        }
    }

    /** El descanso cumplido («Descanso finalizado»). Con la voz activa y a más de 20 s del último aviso. */
    private fun terminaDescanso() {
        if (!activa()) return
        val ahora = System.currentTimeMillis()
        // Debounce so the same rest end is not spoken twice within 20 s.
        if (ahora - ultimoFin < 20_000) return
        ultimoFin = ahora
        finDescanso = null
        decir(VozGymLogica.Momento.FinDescanso)
    }

    /** Habla si la voz está activa y hay ejercicios. */
    private fun decir(m: VozGymLogica.Momento, hecha: VozGymLogica.Punto? = null) {
        if (!::app.isInitialized || !activa() || ejs.isEmpty()) return
        val ing = GpsGrabadora.vozIngles(app)
        val modo = VozGymLogica.Modo.de(GpsGrabadora.avisosVoz(app))
        val frase = guia.frase(m, ejs, hecha, modo, ing) ?: return
        if (frase.isNotBlank()) GpsVoz.decir(app, frase, ing)
    }
}
