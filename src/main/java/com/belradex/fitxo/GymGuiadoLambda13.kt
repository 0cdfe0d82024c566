/*
 * A no-argument function object that passes its seven captured values, in order, to guiadoLambda13
 * and returns that result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class GymGuiadoLambda13(
    val activo: Boolean,
    val cantidad: Double,
    val estado: MutableState<*>,
    val tiempo: MutableLongState,
    val bandera: Boolean,
    val context: Context,
    val estadoF: MutableState<*>
) : Function0<Any?> {
    /**
     * tiempo is a shared MutableLongState holder, not a number fixed when this object was built.
     */
    override operator fun invoke(): Any? {
        return guiadoLambda13(activo, cantidad, estado, tiempo, bandera, context, estadoF)
    }
}
