/*
 * Hands Compose a disposal result that unhooks the observer from its owner's lifecycle.
 */
package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Soltador del observador al salir de la pantalla.
class PerfilNativaDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, so lifecycle events stop
     * arriving.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
