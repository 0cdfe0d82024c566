/*
 * Same seven fields and order as GymGuiadoLambda13, but invoke forwards them to guiadoLambda16 and
 * returns its result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class GymGuiadoLambda16(
    val activo: Boolean,
    val cantidad: Double,
    val estado: MutableState<*>,
    val tiempo: MutableLongState,
    val bandera: Boolean,
    val context: Context,
    val estadoF: MutableState<*>
) : Function0<Any?> {
    /**
     * activo and bandera are both Boolean, so keep their positions matching guiadoLambda16.
     */
    override operator fun invoke(): Any? {
        return guiadoLambda16(activo, cantidad, estado, tiempo, bandera, context, estadoF)
    }
}
