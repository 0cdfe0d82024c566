/*
 * Cleanup result for a DisposableEffect: calls EsquiFichas.enviar when the effect is disposed.
 */
package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult

class EsquiRestaurantesPantallaOnDispose : DisposableEffectResult {
  override fun dispose() {
    EsquiFichas.enviar()
  }
}
