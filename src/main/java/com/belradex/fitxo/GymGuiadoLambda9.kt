/*
 * A two-argument function object that passes six captured values, including a SharedPreferences,
 * then the Composer and Int it receives, to guiadoLambda9 and returns that result.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class GymGuiadoLambda9(
    val prefs: SharedPreferences,
    val context: Context,
    val guiado: AccionesGuiado,
    val estadoA: MutableState<*>,
    val estadoB: MutableState<*>,
    val estadoC: MutableState<*>
) : Function2<Composer?, Int, Any?> {
    override operator fun invoke(p1: Composer?, p2: Int): Any? {
        return guiadoLambda9(prefs, context, guiado, estadoA, estadoB, estadoC, p1, p2)
    }
}
