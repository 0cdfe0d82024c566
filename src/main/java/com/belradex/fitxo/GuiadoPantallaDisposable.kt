/*
 * When Compose disposes this effect, it clears keepScreenOn on the view and, unless capturas is
 * true, calls GuiadoVoz.callar.
 */
package com.belradex.fitxo

import android.content.Context
import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class GuiadoPantallaDisposable(
    private val vista: View,
    private val capturas: Boolean,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        vista.keepScreenOn = false
        if (!capturas) GuiadoVoz.callar(context)
    }
}
