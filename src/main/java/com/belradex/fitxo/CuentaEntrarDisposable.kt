package com.belradex.fitxo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Al soltarse, quita el observador del ciclo de vida.
 */
internal class CuentaEntrarDisposable(
    private val ciclo: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, so the observer never outlives
     * it.
     */
    override fun dispose() {
        ciclo.lifecycle.removeObserver(observer)
    }
}
