/*
 * When the effect is disposed, stops delivering location updates to the given callback by removing
 * it from the FusedLocationProviderClient.
 */
package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient

internal class UbicacionMapaGpsSoltar(
	private val client: FusedLocationProviderClient,
	private val callback: UbicacionMapaGpsCallback
) : DisposableEffectResult {

	public override fun dispose() {
		this.client.removeLocationUpdates(this.callback)
	}
}
