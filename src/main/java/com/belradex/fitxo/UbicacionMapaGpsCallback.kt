/*
 * Feeds the last location of each location update, converted by GpsServicio.lectura, to
 * GpsGrabadora.lectura together with the stored Context. Results without a last location are
 * ignored.
 */
package com.belradex.fitxo

import android.content.Context
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

internal class UbicacionMapaGpsCallback(context: Context) : LocationCallback() {

	private final val context: Context
	init {
		this.context = context
	}

	public override fun onLocationResult(result: LocationResult) {
		val location = result.lastLocation
		if (location != null) {
			GpsGrabadora.lectura(context, GpsServicio.lectura(location))
		}
		return
	}
}
