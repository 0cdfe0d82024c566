/*
 * Shows an exercise clip in a rounded white square of the given size, with the exercise photo
 * drawn underneath as a fallback. An ExoPlayer tied to the video is built with an HTTP data source
 * that sends a Bearer Authorization header, then set up muted and looping and started. Its first
 * rendered frame sets `listo`, which turns the PlayerView layered over the photo from fully
 * transparent to opaque. The player is released when the composable leaves composition or the
 * video changes, and in inspection mode neither the player nor the view is created.
 */
package com.belradex.fitxo

import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

@OptIn(UnstableApi::class)
@Composable
fun VideoEjercicio(video: String, foto: String?, size: Dp, radius: Dp = 18.dp) {
    val context = LocalContext.current
    // Keyed on video so that a new clip starts hidden again until its own first frame renders,
    // rather than inheriting true from the previous clip.
    var listo by remember(video) { mutableStateOf(false) }

    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(radius))
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // Debajo, la foto del ejercicio: se ve mientras el vídeo no esté listo.
        FotoEntrenar(foto, Modifier.fillMaxSize(), ContentScale.Fit)

        // El vídeo se precarga en segundo plano (autoplay, mudo y en bucle) pero
        // no se muestra hasta su primer fotograma real; así nunca aparece un
        // fotograma vacío: mientras tanto manda la foto de debajo. En un preview
        // no se inicializa el reproductor.
        if (!LocalInspectionMode.current) {
            // Remembered per video, so recomposition reuses the same player, while a new video
            // builds a fresh one and the DisposableEffect below releases the old one.
            val player = remember(video) {
                // The header value is built once, when the player is created, so claveEntrenar is
                // read only at that moment for this video.
                val factory = DefaultHttpDataSource.Factory()
                    .setDefaultRequestProperties(
                        mapOf("Authorization" to "Bearer ${claveEntrenar(context) ?: ""}"),
                    )
                ExoPlayer.Builder(context)
                    .setMediaSourceFactory(DefaultMediaSourceFactory(factory))
                    .build()
                    .apply {
                        volume = 0f
                        repeatMode = Player.REPEAT_MODE_ONE
                        setMediaItem(MediaItem.fromUri(urlEntrenar(video) ?: ""))
                        addListener(object : Player.Listener {
                            override fun onRenderedFirstFrame() {
                                // Writing this remembered state triggers recomposition, which
                                // raises the alpha below from 0 to 1.
                                listo = true
                            }
                        })
                        prepare()
                        playWhenReady = true
                    }
            }
            // Keyed on the player instance, so onDispose runs both when leaving composition and
            // when a new video replaces the player.
            DisposableEffect(player) {
                onDispose { player.release() }
            }
            // The factory runs once per view, so update reassigns the player on recomposition and
            // attaches the new one after a video change.
            AndroidView(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(if (listo) 1f else 0f),
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        // A transparent shutter lets the photo show through whenever the view has
                        // no video frame, instead of a solid colour.
                        setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                        )
                        this.player = player
                    }
                },
                update = { it.player = player },
            )
        }
    }
}
