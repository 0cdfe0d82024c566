package com.belradex.fitxo

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject

/** Sube por los ContextWrapper hasta la Activity; null si no hay ninguna. */
internal fun Context.esquiRepeticionActividad(): Activity? {
    var contexto: Context? = this
    while (contexto != null) {
        if (contexto is Activity) return contexto
        // A context that is not a ContextWrapper yields null, ending the loop.
        contexto = (contexto as? ContextWrapper)?.baseContext
        if (contexto is Activity) return contexto
    }
    return null
}

/**
 * Ciclo de vida del vídeo 3D: lanza la pasada de vídeo en el WebView y la
 * vídeo-grabadora sobre la ventana; cuando la pasada avisa de que ha acabado
 * se para la grabadora y queda el mp4 listo (o un fallo).
 */
class EsquiRepeticionVideo {
    sealed interface Fase {
        data object Parado : Fase
        data object Preparando : Fase
        data object Grabando : Fase
        data class Listo(val fichero: File) : Fase
        data class Fallo(val texto: String) : Fase
    }

    var fase: Fase by mutableStateOf(Fase.Parado)
        private set

    val ocupado: Boolean get() = fase == Fase.Preparando || fase == Fase.Grabando

    private var trabajo: Job? = null
    private var grabadora: EsquiRepeticionGrabadora? = null
    private var destino: File? = null
    private var fin: CompletableDeferred<Boolean>? = null

    internal fun ponerParaPruebas(f: Fase) { fase = f }

    /**
     * Arranca la grabación del vídeo. [nombre] es el fichero final (mp4)
     * dentro del caché de fotos.
     */
    fun empezar(
        c: Context,
        puente: EsquiPlano3DPuente,
        opciones: JsonObject,
        nombre: String,
        alcance: CoroutineScope,
    ) {
        trabajo?.cancel()
        val en = Idioma.en(c)
        fase = Fase.Preparando
        trabajo = alcance.launch {
            val web = puente.web
            val ventana = c.esquiRepeticionActividad()?.window
            if (web == null || ventana == null) {
                fase = Fase.Fallo(EsquiPlano3DTextos.t(en, "No he podido hacer el vídeo."))
                return@launch
            }
            // Sin fitxoVideoEnVivo en el plano, la pasada no avisaría del final
            // y la grabadora esperaría hasta el tope: se falla al instante.
            if (evaluar(web, "typeof window.fitxoVideoEnVivo === 'function'") != "true") {
                fase = Fase.Fallo(EsquiPlano3DTextos.t(en,
                    "El plano descargado en el móvil es de antes del vídeo: vuelve a descargarlo con el botón de descarga del plano y prueba otra vez."))
                return@launch
            }
            // Together with PAUSA_ANTES, recording starts about 2.1 s after the call.
            delay(PAUSA_MODELO)
            fase = Fase.Grabando
            delay(PAUSA_ANTES)
            val fichero = File(File(c.cacheDir, "fotos"), nombre)
            destino = fichero
            val grab = EsquiRepeticionGrabadora(ventana, web, fichero)
            if (!grab.empezar()) {
                fase = Fase.Fallo(EsquiPlano3DTextos.t(en, "No he podido hacer el vídeo."))
                return@launch
            }
            // Stored only once empezar() succeeds, so cancelar() only ever stops a recorder that
            // really started.
            grabadora = grab
            // La pantalla no se apaga mientras se graba.
            web.keepScreenOn = true
            // Completed by alAcabarLaPasada. A later complete() on the same deferred is ignored.
            val listo = CompletableDeferred<Boolean>()
            fin = listo
            puente.js(EsquiRepeticionLogica.jsVideo(opciones))
            // A timeout yields null, which counts as a failed pass, so a pass that never reports
            // back ends after two minutes at most.
            val ok = try {
                withTimeoutOrNull(VENTANA) { listo.await() } ?: false
            } catch (e: CancellationException) {
                web.keepScreenOn = false
                if (fin === listo) fin = null
                // cancelar() clears grabadora and stops it itself; otherwise it is stopped here.
                if (grabadora === grab) {
                    grabadora = null
                    withContext(NonCancellable + Dispatchers.IO) { grab.parar(); fichero.delete() }
                }
                throw e
            }
            web.keepScreenOn = false
            // NonCancellable lets parar() finish sealing the mp4 even if the job is cancelled
            // meanwhile. It runs on IO because it may block.
            val sellado = withContext(NonCancellable + Dispatchers.IO) { grab.parar() }
            grabadora = null
            fin = null
            fase = if (ok && sellado) Fase.Listo(fichero) else {
                fichero.delete()
                // A failed or timed-out pass ends as Parado with no message. Only a pass that
                // reports success but whose file does not seal is shown as Fallo.
                if (ok) Fase.Fallo(EsquiPlano3DTextos.t(en, "No he podido hacer el vídeo.")) else Fase.Parado
            }
        }
    }

    /** Marca el final de la pasada de grabación, con éxito o sin él. */
    fun alAcabarLaPasada(ok: Boolean) { fin?.complete(ok) }

    /**
     * Cancela y limpia: para la grabadora y borra el fichero a medias, borra el
     * vídeo listo si lo había y, si se estaba grabando, pide a JS que pare.
     */
    fun cancelar(puente: EsquiPlano3DPuente) {
        // Read before fase is reset below, or the JS stop request would never be sent.
        val estabaOcupado = ocupado
        trabajo?.cancel(); trabajo = null
        // From here on a late alAcabarLaPasada finds no deferred and does nothing.
        fin = null
        // The half-written file is deleted only after parar() returns, so it is not removed while
        // still being written.
        grabadora?.let {
            // parar() puede bloquear: se hace en otro hilo.
            Thread { it.parar(); destino?.delete() }.start()
        }
        grabadora = null
        puente.web?.keepScreenOn = false
        (fase as? Fase.Listo)?.fichero?.delete()
        fase = Fase.Parado
        // The existence check keeps this harmless on a plan without fitxoVideoParar.
        if (estabaOcupado) puente.js("window.fitxoVideoParar && window.fitxoVideoParar();")
    }

    /** Vuelve al estado parado. */
    fun hecho() { fase = Fase.Parado }

    companion object {
        /**
         * 120 000 ms, two minutes.
         */
        private const val VENTANA = 120_000L     // tope por vídeo
        private const val PAUSA_MODELO = 1800L   // espera antes de pasar a Grabando
        private const val PAUSA_ANTES = 300L     // espera entre Grabando y la grabadora

        /** Comparte el mp4 con la hoja de Android. */
        fun compartir(c: Context, f: File, en: Boolean) {
            CompartidoA.apuntar("hoja", "esqui")
            // Any failure, such as a file outside the provider's paths or no app to receive it, is
            // swallowed and nothing is shared.
            runCatching {
                val uri = FileProvider.getUriForFile(c, c.packageName + ".archivos", f)
                val envio = Intent(Intent.ACTION_SEND).setType("video/mp4")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK is needed because c may not be an Activity.
                c.startActivity(Intent.createChooser(envio,
                    EsquiPlano3DTextos.t(en, "Compartir el vídeo")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        /** Logo con la marca «FitXO» como PNG en data URI. Si algo falla, devuelve null. */
        fun logo(c: Context, grande: Boolean): String? = runCatching {
            val original = BitmapFactory.decodeResource(c.resources, R.drawable.cuenta_logo_fitxo) ?: return@runCatching null
            // Recorte por la izquierda, como mucho cuadrado, con toda la altura.
            val lado = minOf(original.height, original.width)
            val src = Bitmap.createBitmap(original, 0, 0, lado, original.height)
            val z = src.height
            val pin = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                setShadowLayer(10f, 0f, 3f, Color.argb(128, 0, 0, 0))
            }
            val bmp = if (grande) {
                // Marca grande centrada debajo del logo.
                pin.textSize = z * 0.62f
                val marca = "FitXO"
                // Example with z = 100: text size 62, width is the larger of 100 and the text
                // width plus 40, height 190, and the baseline at 162.
                val w = maxOf(z, pin.measureText(marca).toInt()) + 40
                val h = (z * 1.9f).toInt()
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bm ->
                    val cv = Canvas(bm)
                    cv.drawBitmap(src, (w - z) / 2f, 0f, null)
                    cv.drawText(marca, (w - pin.measureText(marca)) / 2f, z * 1.62f, pin)
                }
            } else {
                pin.textSize = z * 0.7f
                val marca = "FitXO"
                // There is a 30 px gap between logo and text and 20 px after it. With z = 100 the
                // text size is 70, the height is 100 and the baseline is at 72.
                val tw = 30 + pin.measureText(marca).toInt() + 20
                Bitmap.createBitmap(z + tw, z, Bitmap.Config.ARGB_8888).also { bm ->
                    val cv = Canvas(bm)
                    cv.drawBitmap(src, 0f, 0f, null)          // logo a la izquierda
                    cv.drawText(marca, z + 30f, z * 0.72f, pin)
                }
            }
            val png = ByteArrayOutputStream()
            // PNG is lossless, so the quality value has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, png)
            "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        }.getOrNull()

        /** Consulta JS sobre el WebView con espera asíncrona (el resultado llega por callback). */
        private suspend fun evaluar(w: WebView, js: String): String = suspendCancellableCoroutine { k ->
            w.evaluateJavascript(js) { if (k.isActive) k.resume(it) }
        }
    }
}
