package com.belradex.fitxo

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.util.Locale

/** Anfitrión Android del plano 3D de esquí en una WebView. La app solo
 *  opera la vista (ruta en vivo o repetición) a través del puente. */

val ESQUI_PLANO_3D_BRUMA = Color(0xFFCFE4F5)

/**
 * Robolectric reports this fingerprint, and there is no WebView to create under it.
 */
private val esquiEnRobolectric: Boolean
    get() = Build.FINGERPRINT == "robolectric"

@Composable
fun rememberEsquiPlano3DPuente(): EsquiPlano3DPuente =
    remember { EsquiPlano3DPuente() }

@Composable
fun PlanoEsqui3D(
    modifier: Modifier = Modifier,
    estacion: String = "sierra-nevada",
    modo: EsquiPlano3DModo = EsquiPlano3DModo.Normal,
    conCerrar: Boolean = false,
    marcaUrl: EsquiPlano3DLogica.MarcaUrl? = null,
    puente: EsquiPlano3DPuente = rememberEsquiPlano3DPuente(),
    alMensaje: (EsquiPlano3DLogica.Mensaje) -> Unit = {},
) {
    val context = LocalContext.current
    val enVivo = modo !is EsquiPlano3DModo.Normal

    // Whether an offline copy exists is checked only when station, live flag or mark change. A
    // copy saved later does not alter the URL until then.
    val urlPagina = remember(estacion, enVivo, marcaUrl) {
        EsquiPlano3DLogica.url(
            estacion,
            EsquiSinConexionCopiaPlano.estado(context, estacion) != null,
            enVivo,
            marcaUrl,
        )
    }

    val modoActual by rememberUpdatedState(modo)
    val alMensajeActual by rememberUpdatedState(alMensaje)

    // The lambda is kept per bridge because the factory captures it once. It reads the current
    // mode and callback through rememberUpdatedState instead of rebuilding the WebView.
    val alMensajeInterno = remember(puente) {
        { mensaje: EsquiPlano3DLogica.Mensaje ->
            if (mensaje == EsquiPlano3DLogica.Mensaje.Listo) {
                puente.listo = true
                puente.cargando = false
                // Con el plano listo, se le envía la ruta o la repetición
                // del modo actual.
                when (val m = modoActual) {
                    is EsquiPlano3DModo.Vivo -> puente.js(
                        EsquiPlano3DLogica.jsRutaApp(m.ruta, m.seguir, m.abajo),
                    )
                    is EsquiPlano3DModo.Repeticion -> puente.js(m.js)
                    EsquiPlano3DModo.Normal -> Unit
                }
            }
            alMensajeActual(mensaje)
        }
    }

    val vivo = modo as? EsquiPlano3DModo.Vivo

    // Modo vivo reactivo: reinyecta la RUTA cuando entra o cambia y el plano
    // YA ha avisado de que está listo.
    LaunchedEffect(vivo, puente.listo) {
        val m = vivo ?: return@LaunchedEffect
        if (puente.listo) puente.js(EsquiPlano3DLogica.jsRutaApp(m.ruta, m.seguir, m.abajo))
    }

    // Bajo Robolectric no hay WebView: solo un marcador con el título.
    if (esquiEnRobolectric) {
        Box(
            modifier = modifier.background(ESQUI_PLANO_3D_BRUMA),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (enVivo) "Plano 3D · realista" else "Plano 3D",
                color = Color(0xFF5B7A99),
                fontSize = 15.sp,
            )
        }
        return
    }

    // Caídas del proceso de render: a la tercera se deja de recrear la WebView.
    var intentos by remember { mutableIntStateOf(0) }

    // After three renderer crashes only the background is drawn; the error text was set in caido.
    if (intentos >= 3) {
        Box(modifier = modifier.background(ESQUI_PLANO_3D_BRUMA))
        return
    }
    // A change in either the crash count or the URL drops this AndroidView, which destroys its
    // WebView in onRelease, and builds a fresh one through the factory.
    key(intentos, urlPagina) {
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        DisposableEffect(lifecycle) {
            val observer = LifecycleEventObserver { _, evento ->
                val w = puente.web ?: return@LifecycleEventObserver
                when (evento) {
                    Lifecycle.Event.ON_RESUME -> w.onResume()
                    Lifecycle.Event.ON_PAUSE -> w.onPause()
                    else -> Unit
                }
            }
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }
        AndroidView(
            factory = { c ->
                crearWebPlano3D(
                    c, urlPagina, estacion,
                    conCerrar, puente, alMensajeInterno,
                    caido = {
                        intentos++
                        if (intentos >= 3) {
                            puente.cargando = false
                            puente.error = EsquiPlano3DTextos.t(
                                Idioma.en(context),
                                "El plano se ha cerrado. Ciérralo y vuelve a abrirlo.",
                            )
                        }
                    },
                )
            },
            modifier = modifier.background(ESQUI_PLANO_3D_BRUMA),
            onRelease = { w ->
                if (puente.web == w) puente.web = null
                w.stopLoading()
                w.removeJavascriptInterface("fitxoAndroid")
                w.destroy()
            },
        )
    }
}

@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
private fun crearWebPlano3D(
    c: Context,
    url: String,
    estacion: String,
    conCerrar: Boolean,
    puente: EsquiPlano3DPuente,
    alMensaje: (EsquiPlano3DLogica.Mensaje) -> Unit,
    caido: () -> Unit,
): WebView {
    val applicationContext = c.applicationContext
    val arranque = EsquiPlano3DLogica.jsArranque(conCerrar)
    // If the feature check throws, document-start counts as unsupported and the fallback injection
    // is used.
    val documentStart = runCatching {
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    }.getOrDefault(false)

    return WebView(c).apply {
        // Each new WebView registers itself and resets the bridge. listo stays false until the
        // page reports Listo.
        puente.web = this
        puente.listo = false
        puente.cargando = true
        puente.error = null

        // Fondo bruma para el breve instante antes del primer pintado.
        setBackgroundColor(android.graphics.Color.rgb(0xCF, 0xE4, 0xF5))
        setLayerType(View.LAYER_TYPE_NONE, null)
        setVerticalScrollBarEnabled(false)
        setHorizontalScrollBarEnabled(false)
        overScrollMode = View.OVER_SCROLL_NEVER

        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Sin zoom en la WebView.
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            allowFileAccess = false
            allowContentAccess = false
            offscreenPreRaster = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        // The same name is removed in onRelease before destroy.
        addJavascriptInterface(InterfazPlano3D(alMensaje), "fitxoAndroid")
        if (documentStart) {
            runCatching {
                WebViewCompat.addDocumentStartJavaScript(
                    this,
                    arranque,
                    setOf(
                        BuildConfig.SERVIDOR.trimEnd('/'),
                        "https://appassets.androidplatform.net",
                    ),
                )
            }
        }

        webChromeClient = WebChromeClient()

        webViewClient = object : WebViewClient() {
            // Copia local del plano (sin conexión), servida desde el host de
            // appassets.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                val uri = request.url ?: return null
                if (uri.host != "appassets.androidplatform.net") return null
                // The start script is passed only without document-start support. The offline
                // index.html then carries it inside the page.
                return servirCopiaPlano3D(applicationContext, estacion, uri.toString(), arranque.takeIf { !documentStart })
            }

            // Solo se navega dentro del plano; el resto de enlaces se bloquea.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Subframe navigations always go through. A main-frame link outside the plano
                // returns true, which cancels it.
                if (!request.isForMainFrame) return false
                return !EsquiPlano3DLogica.esDelPlano(request.url?.toString())
            }

            // Inyección del arranque cuando el navegador no admite
            // document-start.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Without document-start, both onPageStarted and onPageCommitVisible inject the
                // script, so it can run more than once per load.
                if (!documentStart) view.evaluateJavascript(arranque, null)
            }

            override fun onPageCommitVisible(view: WebView, url: String?) {
                if (!documentStart) view.evaluateJavascript(arranque, null)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                puente.cargando = false
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Failed subresources are ignored. Only the main document clears loading and shows
                // an error.
                if (!request.isForMainFrame) return
                puente.cargando = false
                val en = Idioma.en(applicationContext)
                // These four codes count as lost connection. Any other error shows its
                // description, or the code number if there is none.
                val red =
                    error.errorCode in setOf(
                        WebViewClient.ERROR_HOST_LOOKUP,
                        WebViewClient.ERROR_CONNECT,
                        WebViewClient.ERROR_TIMEOUT,
                        WebViewClient.ERROR_IO,
                    )
                puente.error = if (red) {
                    EsquiPlano3DTextos.t(en, "Sin conexión: no he podido cargar el plano.")
                } else {
                    EsquiPlano3DTextos.t(
                        en,
                        "No he podido cargar el plano (%s).",
                    ).format(Locale.ROOT, error.description ?: error.errorCode.toString())
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                if (!request.isForMainFrame) return
                puente.cargando = false
                puente.error = EsquiPlano3DTextos.t(
                    Idioma.en(applicationContext),
                    "No he podido cargar el plano (%s).",
                ).format(Locale.ROOT, "HTTP ${errorResponse.statusCode}")
            }

            // Renderer muerto: soltar el WebView y avisar para rearmarlo.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                // Same guard as in onRelease: only this dead view is dropped from the bridge.
                // listo goes false until the new page sends Listo again.
                if (puente.web == view) puente.web = null
                puente.listo = false
                // Returning true reports the renderer crash as handled, so the app process is not
                // killed with it. The count bump is posted to the main looper to run after this
                // callback returns; it changes the key below and rebuilds the view.
                Handler(Looper.getMainLooper()).post { caido() }
                return true
            }
        }
        loadUrl(url)
    }
}

/** Sirve un recurso local de la copia sin conexión del plano; 404 si no
 *  está en la copia. */
private fun servirCopiaPlano3D(
    c: Context,
    estacion: String,
    url: String,
    arranqueEnPagina: String?,
): WebResourceResponse {
    // no-store keeps the WebView from caching these local responses. The wildcard origin lets the
    // page read them from any origin.
    val cabeceras =
        mapOf(
            "Access-Control-Allow-Origin" to "*",
            "Cache-Control" to "no-store",
        )
    val rel = EsquiPlano3DLogica.rutaLocal(url, estacion)
    val bytes = rel?.let { EsquiSinConexionCopiaPlano.leer(c, estacion, it) }
    if (rel == null || bytes == null) {
        // A missing path or missing copy gets an empty 404 with the same headers.
        return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", cabeceras, ByteArrayInputStream(ByteArray(0)))
    }
    // The type is sniffed from at most the first 12 bytes. A 5-byte file passes all 5.
    val tipo = EsquiPlano3DLogica.tipo(rel, bytes.copyOf(minOf(12, bytes.size)))
    // Sin DOCUMENT_START_SCRIPT, el HTML lleva el arranque dentro de la
    // página. Las imágenes no se tocan.
    val parcha = rel == "index.html" && arranqueEnPagina != null
    val cuerpo = if (parcha) {
        EsquiPlano3DLogica.conArranque(bytes.toString(Charsets.UTF_8), arranqueEnPagina!!)
            .toByteArray(Charsets.UTF_8)
    } else {
        bytes
    }
    return WebResourceResponse(
        tipo,
        EsquiPlano3DLogica.codificacion(tipo),
        200,
        "OK",
        cabeceras,
        ByteArrayInputStream(cuerpo),
    )
}
