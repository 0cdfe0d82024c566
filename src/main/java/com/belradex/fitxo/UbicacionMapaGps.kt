/*
 * Keeps GPS readings coming while the map is on screen. High-accuracy updates start when fine
 * location is granted and are removed when the composable leaves composition.
 */
package com.belradex.fitxo

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/** Mantiene vivo el puntito del mapa antes de grabar: lecturas del GPS mientras se ve. */
@Composable
fun UbicacionMapaGps() {
    val ctx = LocalContext.current
    val permiso = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    // Keyed on permiso, so a permission granted later restarts the effect and starts updates;
    // without it, the effect's dispose does nothing.
    DisposableEffect(permiso) {
        if (!permiso) {
            UbicacionMapaGpsSinPermiso()
        } else {
            val client = LocationServices.getFusedLocationProviderClient(ctx)
            val cb = UbicacionMapaGpsCallback(ctx)
            // High accuracy with a 2000 ms interval between updates.
            val req = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 2_000,
            ).build()
            client.requestLocationUpdates(req, cb, Looper.getMainLooper())
            // Disposing removes this exact callback from the client.
            UbicacionMapaGpsSoltar(client, cb)
        }
    }
}
