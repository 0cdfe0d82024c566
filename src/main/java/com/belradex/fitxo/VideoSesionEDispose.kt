/*
 * Releases the captured ExoPlayer when the owning disposable effect is disposed.
 */
package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VideoSesionEDispose(private val reproductor: ExoPlayer) :
    DisposableEffectResult {
    override fun dispose() {
        reproductor.release()
    }
}
