package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult

// Al desechar el efecto envía las fichas.
class EsquiHotelesDisposeEnviar : DisposableEffectResult {

    /**
     * Runs when the effect leaves composition or its keys change, sending each time.
     */
    override fun dispose() {
        EsquiFichas.enviar()
    }
}
