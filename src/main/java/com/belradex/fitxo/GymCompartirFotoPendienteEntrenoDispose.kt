/*
 * Lets a Compose disposable effect undo a lifecycle registration: disposing it removes the held
 * observer from the owner's lifecycle.
 */
package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class GymCompartirFotoPendienteEntrenoDispose(
    val ciclo: LifecycleOwner,
    val o: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        ciclo.lifecycle.removeObserver(o)
    }
}
