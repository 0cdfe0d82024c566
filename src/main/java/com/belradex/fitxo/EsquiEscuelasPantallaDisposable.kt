/*
 * Effect cleanup that calls EsquiFichas.enviar when the effect is disposed.
 */
package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult

private class EsquiEscuelasPantallaDisposable : DisposableEffectResult {
    override fun dispose() {
        EsquiFichas.enviar()
    }
}
