/*
 * Detaches the given lifecycle observer from its owner when the Compose effect is disposed, so no
 * events reach it afterwards.
 */
package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class PantallaHealthConnectOnDispose(
    private val ciclo: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        ciclo.lifecycle.removeObserver(observer)
    }
}
