package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

/**
 * Ajuste de la voz en el gym: cuánto hablan los avisos durante una sesión.
 * NORMAL, DISCRETO (solo el aviso de descanso) y ENTRENADOR (más conversación).
 * Es el mismo modo que la voz de Correr. El cambio se guarda en el servidor; si falla,
 * se muestra el error y se vuelve al modo anterior.
 */
@Composable
fun AjusteVozGymDialogo(cerrar: () -> Unit) {
    val context = LocalContext.current
    val es = !Idioma.en(context)
    val scope = rememberCoroutineScope()
    // The stored mode is read once when the dialog opens; after that this state is the only copy
    // the dialog shows.
    val avisos = remember { mutableStateOf(GpsGrabadora.avisosVoz(context)) }
    var fallo by remember { mutableStateOf<String?>(null) }

    // The three lists are matched by index, so opciones, etiquetas and descripciones must keep the
    // same order and length.
    val opciones = listOf(AvisosVozGps.NORMAL, AvisosVozGps.DISCRETO, AvisosVozGps.ENTRENADOR)
    val etiquetas = if (es) listOf("Normal", "Discreto", "Entrenador")
        else listOf("Normal", "Discreet", "Coach")
    val descripciones = if (es) listOf(
        "Poco pero bien: la siguiente serie o el siguiente ejercicio, con sus repeticiones y su peso.",
        "Solo «Descanso terminado».",
        "Como un entrenador: cómo vas, cuánto descansas, la cuenta a 10 segundos, la serie que viene, si hoy puedes subir peso y ánimo."
    ) else listOf(
        "Short and useful: the next set or the next exercise, with its reps and weight.",
        "Just “Rest over”.",
        "Like a coach: how you're doing, your rest, a 10-second countdown, the next set, whether you can go up in weight today, and encouragement."
    )

    AlertDialog(
        onDismissRequest = cerrar,
        confirmButton = { TextButton(onClick = cerrar) { Text(if (es) "Listo" else "Done") } },
        title = { Text(if (es) "Voz en el gym" else "Gym voice") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BarraSeleccion(
                    opciones = etiquetas,
                    seleccionada = opciones.indexOf(avisos.value),
                    alElegir = { i ->
                        val anterior = avisos.value
                        val nuevo = opciones[i]
                        avisos.value = nuevo
                        fallo = null
                        scope.launch {
                            // runCatching catches a thrown network exception so it becomes an
                            // error message here instead of leaving the coroutine.
                            val resultado = runCatching {
                                Red.post(
                                    "api/movil/pantalla",
                                    Red.obj("accion" to "avisosVoz.guardar",
                                        "campos" to Red.obj("avisos" to nuevo.clave))
                                )
                            }
                            // A failure is either an "error" field in the server reply or the
                            // message of a thrown exception.
                            val error = resultado.getOrNull()?.s("error")
                                ?: resultado.exceptionOrNull()?.message
                            if (error != null) {
                                fallo = (if (es) "No se ha guardado: " else "Not saved: ") + error
                                // The selection was changed before the request, so a failure puts
                                // back the mode that was shown at the time of the tap.
                                avisos.value = anterior
                            } else {
                                // The local mode is updated only after the server accepts the
                                // change.
                                GpsGrabadora.recibirAvisosVoz(context, nuevo.clave)
                            }
                        }
                    }
                )
                // The message stays until the next selection clears it.
                fallo?.let { Text(it, fontSize = 13.sp, color = Tinta.grisTexto) }
                // Para qué sirve cada opción.
                etiquetas.forEachIndexed { i, etiqueta ->
                    Text("$etiqueta: ${descripciones[i]}",
                        fontSize = 13.sp, color = Tinta.grisTexto)
                }
                // El aviso de cuándo habla (por eso necesita auriculares).
                Text(
                    if (es) "Solo habla con auriculares (Bluetooth o con cable) y baja la música mientras habla. Es el mismo modo que en Correr."
                    else "It only speaks with headphones on (Bluetooth or wired) and lowers your music while it talks. Same mode as in Run.",
                    fontSize = 13.sp,
                    color = Tinta.grisTexto
                )
            }
        }
    )
}
