/*
 * Releases GPS recording resources when a Compose disposable effect ends, by calling
 * GpsGrabadora.soltarPreparada.
 */
package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult

internal class CorrerGrabarDispose() : DisposableEffectResult {

	public override fun dispose() {
		return com.belradex.fitxo.GpsGrabadora.soltarPreparada()
	}
}
