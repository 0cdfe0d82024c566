/*
 * Records what a view shows in its window into an H.264 MP4 file. empezar sets up the encoder, its
 * input surface, the muxer and a bitmap, then starts a handler thread that runs fotograma about
 * every 33 ms. Each fotograma copies the view's rectangle into the bitmap with PixelCopy, draws it
 * on the encoder surface and drains finished output into the muxer. parar only works after a
 * successful empezar: it posts end of stream, a final drain and the release to that same thread,
 * then blocks until they finish.
 */
package com.belradex.fitxo

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.PixelCopy
import android.view.Surface
import android.view.View
import android.view.Window
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Graba en vídeo H.264 (MP4) lo que muestra una vista.
 *
 * Cada fotograma se copia de la ventana con PixelCopy a un bitmap y se dibuja en la superficie
 * de entrada del codificador. Todo ocurre en el hilo del manejador.
 */
internal class EsquiRepeticionGrabadora(
    private val ventana: Window,
    private val vista: View,
    private val destino: File,
) {
    private val info = MediaCodec.BufferInfo()
    private var codec: MediaCodec? = null
    private var superficie: Surface? = null
    private var muxer: MediaMuxer? = null
    /**
     * Stays -1 until the encoder reports its output format and the track is added.
     */
    private var pista = -1
    private var muxerEnMarcha = false
    /**
     * Counts frames actually drawn on the encoder surface; parar reports failure when it is still
     * 0.
     */
    private var fotogramas = 0
    private var hilo: HandlerThread? = null
    private var manejador: Handler? = null
    private var bitmap: Bitmap? = null
    /**
     * Written by parar on the caller's thread and read on the handler thread.
     */
    @Volatile
    private var grabando = false

    /** Empieza a codificar. Devuelve false si no se puede grabar. */
    @Suppress("DEPRECATION")
    fun empezar(): Boolean {
        val tamano = EsquiRepeticionLogica.tamanoVideo(vista.width, vista.height)
        // Rejects recordings where either video side is under 160 pixels.
        if (tamano.first < 160 || tamano.second < 160) return false

        // Rectángulo de la vista dentro de la ventana; se copia el mismo en cada fotograma.
        val ubicacion = IntArray(2)
        vista.getLocationInWindow(ubicacion)
        // PixelCopy scales this full-size view rectangle into the bitmap, which has the video
        // size.
        val origen = Rect(
            ubicacion[0],
            ubicacion[1],
            ubicacion[0] + vista.width,
            ubicacion[1] + vista.height,
        )

        return try {
            val formato = MediaFormat.createVideoFormat(
                "video/avc",
                tamano.first,
                tamano.second,
            ).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                )
                setInteger(MediaFormat.KEY_BIT_RATE, 8_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                // Asks for a key frame every second.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            val c = MediaCodec.createEncoderByType("video/avc")
            codec = c
            c.configure(formato, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            superficie = c.createInputSurface()
            c.start()
            destino.parentFile?.mkdirs()
            if (destino.exists()) destino.delete()
            muxer = MediaMuxer(destino.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            bitmap = Bitmap.createBitmap(tamano.first, tamano.second, Bitmap.Config.ARGB_8888)

            val hilo = HandlerThread("fitxo-video").also { it.start() }
            this.hilo = hilo
            manejador = Handler(hilo.looper)
            grabando = true
            manejador?.post { fotograma(origen) }
            true
        } catch (e: Exception) {
            // Releases whatever was created before the failure and stops the thread if it was
            // started.
            liberar()
            hilo?.quitSafely()
            false
        }
    }

    /**
     * Toma un fotograma de la ventana (PixelCopy, async) y programa el siguiente para unos
     * 33 ms después del inicio de este.
     */
    @Suppress("DEPRECATION")
    private fun fotograma(origen: Rect) {
        if (!grabando) return
        val futuro = manejador ?: return
        val bmp = bitmap ?: return
        val inicio = SystemClock.uptimeMillis()
        // Keeps the frame rate near 30 fps by subtracting the copy time from 33 ms. For example, a
        // copy that takes 10 ms waits 23 ms, and one that takes 40 ms waits the 1 ms minimum.
        val reintentar = {
            futuro.postDelayed(
                { fotograma(origen) },
                max(1L, 33L - (SystemClock.uptimeMillis() - inicio)),
            )
        }
        try {
            PixelCopy.request(
                ventana,
                origen,
                bmp,
                { resultado ->
                    if (resultado == PixelCopy.SUCCESS && grabando) {
                        try {
                            val surf = superficie
                            if (surf != null) {
                                val cv = surf.lockHardwareCanvas()
                                cv.drawBitmap(bmp, 0f, 0f, null)
                                surf.unlockCanvasAndPost(cv)
                                fotogramas++
                            }
                        } catch (_: Throwable) {
                        }
                    }
                    if (grabando) {
                        // A non-blocking drain after each frame keeps the encoder's output buffers
                        // from filling up.
                        drenar(false)
                        reintentar()
                    }
                },
                futuro,
            )
        } catch (_: Exception) {
            reintentar()
        }
    }

    /**
     * Vuelca la salida del codificador al muxer. Con [finDeEntrada] espera hasta el fin del
     * flujo, como mucho unos 4 s.
     */
    private fun drenar(finDeEntrada: Boolean) {
        val c = codec ?: return
        val m = muxer ?: return
        val limite = SystemClock.uptimeMillis() + 4_000
        while (true) {
            // The timeout is in microseconds, so each wait at the end of the stream lasts 10 ms.
            val indice = c.dequeueOutputBuffer(info, if (finDeEntrada) 10_000L else 0L)
            if (indice == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At the end of the stream, the loop keeps polling for up to 4 s for the
                // end-of-stream buffer.
                if (finDeEntrada && SystemClock.uptimeMillis() <= limite) continue
                return
            }
            if (indice == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can only start once the format is known, so any earlier samples are
                // skipped.
                if (!muxerEnMarcha) {
                    pista = m.addTrack(c.outputFormat)
                    m.start()
                    muxerEnMarcha = true
                }
                continue
            }
            if (indice >= 0) {
                val dato = c.getOutputBuffer(indice)
                // Config buffers are not written as samples, because the muxer takes that data
                // from the track format.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                if (info.size > 0 && muxerEnMarcha && dato != null) {
                    dato.position(info.offset)
                    dato.limit(info.offset + info.size)
                    m.writeSampleData(pista, dato, info)
                }
                c.releaseOutputBuffer(indice, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }

    /** Cierra el archivo. true solo si hay vídeo válido. */
    fun parar(): Boolean {
        // Clearing the flag first stops frame callbacks from scheduling more frames.
        grabando = false
        val futuro = manejador ?: return false
        val cierre = CountDownLatch(1)
        var ok = false
        // Running on the handler thread keeps the final drain from overlapping a frame's drain.
        futuro.post {
            try {
                codec?.signalEndOfInputStream()
                drenar(true)
                if (muxerEnMarcha) {
                    muxer?.stop()
                    ok = fotogramas > 0
                }
            } catch (_: Exception) {
                ok = false
            }
            liberar()
            cierre.countDown()
        }
        // If the wait runs out after 8 s, ok is still false and the method returns false.
        cierre.await(8, TimeUnit.SECONDS)
        hilo?.quitSafely()
        return ok && destino.length() > 0L
    }

    /**
     * Each release has its own try, so one failure does not skip the rest.
     */
    private fun liberar() {
        try { codec?.stop() } catch (_: Throwable) {}
        try { codec?.release() } catch (_: Throwable) {}
        try { superficie?.release() } catch (_: Throwable) {}
        try { muxer?.release() } catch (_: Throwable) {}
        codec = null
        superficie = null
        muxer = null
        bitmap?.recycle()
        bitmap = null
    }
}
