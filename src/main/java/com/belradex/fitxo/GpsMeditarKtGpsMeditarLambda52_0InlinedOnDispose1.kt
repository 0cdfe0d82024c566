/*
 * When the Compose effect is disposed, stops MeditarSonido and silences GpsVoz, but only if
 * reading the captured holder returns a non-null value.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class `GpsMeditarKt$GpsMeditar$lambda$52$0$$inlined$onDispose$1`(
    @JvmField val `$c$inlined`: Context,
    @JvmField val `$crono$delegate$inlined`: MutableState<*>
) : DisposableEffectResult {

    override fun dispose() {
        // When the value is null, dispose does nothing.
        if (`GpsMeditar$lambda$20`(`$crono$delegate$inlined`) != null) {
            MeditarSonido.parar()
            GpsVoz.callar(`$c$inlined`.applicationContext)
        }
    }
}
