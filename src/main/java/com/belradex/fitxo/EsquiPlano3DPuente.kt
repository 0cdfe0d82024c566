package com.belradex.fitxo

import android.os.Looper
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * El puente entre Kotlin y la página del plano: guarda su navegador y su estado,
 * y le ejecuta JavaScript con [js].
 */
class EsquiPlano3DPuente {

    /** El navegador del plano. */
    internal var web: WebView? = null

    /**
     * These are Compose state, so composables reading them redraw when they change. Only code in
     * this module can set them.
     */
    var listo by mutableStateOf(false)
        internal set
    var cargando by mutableStateOf(true)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set

    // --- De Kotlin a la página ---

    /** Ejecuta código JavaScript dentro de la página. Desde el hilo que sea. */
    fun js(s: String) {
        // Without a WebView the script is dropped, not queued for later.
        val donde = web ?: return
        // A un WebView hay que hablarle desde el hilo principal: si no se está en él,
        // se le manda allí.
        if (Looper.myLooper() == Looper.getMainLooper()) donde.evaluateJavascript(s, null)
        else donde.post { donde.evaluateJavascript(s, null) }
    }
}
