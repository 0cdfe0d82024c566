package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult

// Al salir de la vista, cancela el vídeo si sigue en curso.
internal class EsquiRepeticion3DDispose(private val video: EsquiRepeticionVideo, private val puente: EsquiPlano3DPuente) : DisposableEffectResult {
    override fun dispose() {
        // Cancels only a video still in progress.
        if (video.ocupado) video.cancelar(puente)
    }
}
