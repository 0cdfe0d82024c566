package com.belradex.fitxo

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import androidx.media3.common.AudioAttributes as MediaAudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Audio de la sesión. Todo local: campanas con [SoundPool] (baja latencia, varias a la vez)
 *  y un loop de fondo con [ExoPlayer]. */
object MeditarSonido {

    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var campanas: SoundPool? = null
    private var campanita = 0
    private var campana = 0
    private val cargadas = mutableSetOf<Int>()

    private var avisos: Job? = null
    private var fondo: ExoPlayer? = null
    private var fundido: Job? = null
    private var volumenActual = 0f

    // --- Ciclo de vida del audio -----------------------------------------------------------

    fun empezar(c: Context, s: MeditarLogica.Sonido) {
        // Releases any previous pool, player and jobs first, so calling this twice doesn't leave
        // two loops or two pools running.
        parar()
        val app = c.applicationContext

        val pool = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .build()
        // Sound ids belong to one pool, so ids from an earlier pool must not count as loaded here.
        cargadas.clear()
        // Only a status of 0 marks a sound as playable. A failed load never enters the set.
        pool.setOnLoadCompleteListener { _, id, status -> if (status == 0) cargadas.add(id) }
        campanita = pool.load(app, R.raw.meditar_campanita, 1)
        campana = pool.load(app, R.raw.meditar_campana, 1)
        campanas = pool

        // A resource of 0 still prepares the bells, but no background loop is started.
        if (s.recurso == 0) return  // silencio

        // If the player can't be built, the bells keep working and there is simply no loop.
        val player = runCatching {
            ExoPlayer.Builder(app)
                .setAudioAttributes(
                    MediaAudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                    false,  // el volumen lo manda el slider, no el foco de audio
                )
                .setWakeMode(C.WAKE_MODE_LOCAL)  // que la música no se duerma con la pantalla apagada
                .build()
        }.getOrNull() ?: return
        player.repeatMode = Player.REPEAT_MODE_ONE
        // The loop starts silent and is raised by volumen(). volumenActual is the level the fade
        // starts from.
        player.volume = 0f
        volumenActual = 0f
        player.setMediaItem(
            MediaItem.fromUri("android.resource://${app.packageName}/${s.recurso}"),
        )
        player.prepare()
        player.play()
        fondo = player
    }

    /** Aplica el volumen del slider al loop (ignorado mientras se funde para terminar). */
    fun volumen(v: Float) {
        if (fundido?.isActive == true) return
        val x = v.coerceIn(0f, 1f)
        volumenActual = x
        fondo?.volume = x
    }

    fun avisar(a: MeditarLogica.Aviso, volumen: Float? = null) {
        val pool = campanas ?: return
        val id = if (a == MeditarLogica.Aviso.FINAL) campana else campanita
        val vol = volumen ?: MeditarLogica.volumen(a)
        // Cancels pending repeats of an earlier notice so two sequences don't overlap.
        avisos?.cancel()
        avisos = ambito.launch {
            repeat(MeditarLogica.veces(a)) { i ->
                if (i > 0) delay(MeditarLogica.SEPARACION_MS)
                // Si el sonido aún no terminó de cargar, se espera hasta 1 s en vez de perderlo.
                var intentos = 0
                while (id !in cargadas && intentos < 20) { delay(50); intentos++ }
                runCatching { pool.play(id, vol, vol, 1, 0, 1f) }
            }
        }
    }

    fun nota(volumen: Float) {
        val pool = campanas ?: return
        // Sin esperar a la carga: si aún no está lista, no suena.
        if (campanita in cargadas) runCatching { pool.play(campanita, volumen, volumen, 1, 0, 1f) }
    }

    /** Bajada suave a cero y corte. Si [esperarS] supera [segundos], se espera el resto antes
     *  de parar, dentro de la corrutina del fundido. */
    fun fundirYParar(segundos: Double = 4.0, esperarS: Double = 0.0) {
        fundido?.cancel()
        val ref = volumenActual
        fundido = ambito.launch {
            // For example, 4.0 s gives 40 steps of 100 ms, falling linearly from ref to 0.
            // Anything under 0.1 s still gets one step.
            val pasos = maxOf(1, (segundos * 10).toInt())
            for (i in 1..pasos) {
                delay(100)
                fondo?.volume = ref * (pasos - i) / pasos.toFloat()
            }
            // For example, esperarS 10 with segundos 4 waits another 6 s at zero volume.
            val resto = esperarS - segundos
            if (resto > 0) delay((resto * 1000).toLong())
            fundido = null  // antes de parar: el volumen del slider ya no debe entrar
            parar()
        }
    }

    fun parar() {
        fundido?.cancel()
        fundido = null
        avisos?.cancel()
        avisos = null
        fondo?.runCatching { stop(); release() }
        fondo = null
        campanas?.runCatching { release() }
        campanas = null
    }
}
