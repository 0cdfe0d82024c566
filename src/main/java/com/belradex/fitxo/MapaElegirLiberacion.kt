/*
 * Cleanup handle for a DisposableEffect that unregisters a lifecycle observer and then shuts down
 * a MapView.
 */
package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

private class MapaElegirLiberacion(
    private val ciclo: Lifecycle,
    private val observador: LifecycleEventObserver,
    private val vista: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first stops further events from ciclo reaching it while the view
        // is torn down.
        ciclo.removeObserver(observador)
        // The map view is taken through pause, stop and destroy in that order.
        vista.onPause()
        vista.onStop()
        vista.onDestroy()
    }
}
