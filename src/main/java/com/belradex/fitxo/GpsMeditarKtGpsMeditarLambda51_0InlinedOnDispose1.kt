/*
 * Clears the keep-screen-on flag of the captured view when the Compose effect is disposed.
 */
package com.belradex.fitxo

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class `GpsMeditarKt$GpsMeditar$lambda$51$0$$inlined$onDispose$1`(
    @JvmField val `$vista$inlined`: View
) : DisposableEffectResult {

    override fun dispose() {
        `$vista$inlined`.keepScreenOn = false
    }
}
