package com.belradex.fitxo

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

// Puente JS→Kotlin del plano 3D: solo mensaje(json) queda expuesto a la web.
// Los mensajes demasiado grandes o que no se pueden interpretar se descartan;
// el callback se ejecuta en el hilo principal.
internal class InterfazPlano3D(private val alMensaje: (EsquiPlano3DLogica.Mensaje) -> Unit) {

    private val principal = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun mensaje(json: String?) {
        // Null input and strings of 20,000 characters or more are dropped before parsing.
        val recortado = json?.takeUnless { it.length >= 20_000 } ?: return
        val m = EsquiPlano3DLogica.mensaje(recortado) ?: return
        // JavascriptInterface methods run on a WebView background thread, so the callback is
        // posted to the main thread.
        principal.post { alMensaje(m) }
    }
}
