/*
 * Speaks GPS prompts through one TextToSpeech engine held in this object's state. The first decir
 * call creates the engine and queues its phrase. The init callback then either configures the
 * engine and speaks the queue, or clears tts so that a later call tries again. Every phrase goes
 * through hablar, which takes audio focus, and the listener set in preparar hands the focus back
 * through soltar.
 */
package com.belradex.fitxo

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Avisos de voz del GPS con TextToSpeech. Mientras habla pide foco de audio
 * transitorio con atenuación y lo suelta al terminar. Las frases que llegan antes
 * de que el motor esté listo se guardan y se dicen después.
 */
object GpsVoz {
    private var tts: TextToSpeech? = null
    private var listo = false
    private var foco: AudioFocusRequest? = null
    /**
     * Null until preparar runs; decir compares it so the engine is reconfigured only when the
     * requested language changes.
     */
    private var ingles: Boolean? = null
    private val pendientes = mutableListOf<String>()

    fun decir(c: Context, frase: String, enIngles: Boolean) {
        if (tts == null) {
            pendientes.add(frase)
            var fallido = false
            val motor = TextToSpeech(c) { estado ->
                listo = estado == TextToSpeech.SUCCESS
                // On failure the queued phrases are discarded and tts ends up null, so the next
                // decir builds a new engine.
                if (listo) preparar(c, enIngles) else { fallido = true; tts?.shutdown(); tts = null }
                val cola = pendientes.toList()
                pendientes.clear()
                if (listo) cola.forEach { hablar(c, it) }
            }
            // With no engine, the failure arrives inside the constructor, before tts is set.
            if (fallido) motor.shutdown() else tts = motor
            return
        }
        // The engine exists, but its init callback has not fired yet.
        if (!listo) {
            pendientes.add(frase)
            return
        }
        if (ingles != enIngles) preparar(c, enIngles)
        hablar(c, frase)
    }

    /** Idioma, mejor voz local (sin red) y atributos de audio de guía de navegación. */
    private fun preparar(c: Context, enIngles: Boolean) {
        val engine = tts ?: return
        ingles = enIngles
        val loc = if (enIngles) Locale.US else Locale("es", "ES")
        // The language is set only if the engine reports at least LANG_AVAILABLE; otherwise the
        // engine keeps its current language.
        if (engine.isLanguageAvailable(loc) >= TextToSpeech.LANG_AVAILABLE) {
            engine.language = loc
        }
        runCatching {
            engine.voices
                ?.filter { it.locale.language == loc.language && !it.isNetworkConnectionRequired }
                ?.maxByOrNull { it.quality + (if (it.locale.country == loc.country) 50 else 0) }
                ?.let { engine.voice = it }
        }
        engine.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build())
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) = soltar(c)
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) = soltar(c)
        })
    }

    private fun hablar(c: Context, frase: String) {
        val audio = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val peticion = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .build()
        foco = peticion
        audio.requestAudioFocus(peticion)
        // QUEUE_ADD lets earlier prompts finish first, and the unique utterance id lets the
        // listener's onDone and onError fire for this phrase.
        tts?.speak(frase, TextToSpeech.QUEUE_ADD, null, "gps-${System.nanoTime()}")
    }

    fun callar(c: Context) {
        pendientes.clear()
        tts?.stop()
        soltar(c)
    }

    internal fun soltar(c: Context) {
        // While queued phrases are still playing, focus is kept and a later onDone releases it.
        if (tts?.isSpeaking == true) return
        val audio = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        foco?.let { audio.abandonAudioFocusRequest(it) }
    }
}
