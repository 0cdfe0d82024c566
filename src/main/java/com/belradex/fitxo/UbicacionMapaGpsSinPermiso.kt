/*
 * Disposable effect result whose dispose does nothing, so there is nothing to release.
 */
package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult

internal class UbicacionMapaGpsSinPermiso() : DisposableEffectResult {

	public override fun dispose() {
	}
}
