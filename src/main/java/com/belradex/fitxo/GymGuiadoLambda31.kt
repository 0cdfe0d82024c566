/*
 * A no-argument function object that passes eleven captured values, in order, to guiadoLambda31
 * and returns that result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class GymGuiadoLambda31(
    val estadoA: MutableState<*>,
    val estadoB: MutableState<*>,
    val estadoC: MutableState<*>,
    val tiempo: MutableLongState,
    val context: Context,
    val guiado: AccionesGuiado,
    val cantidad: Double,
    val activo: Boolean,
    val estadoD: MutableState<*>,
    val bandera: Boolean,
    val estadoE: MutableState<*>
) : Function0<Any?> {
    /**
     * Five MutableState fields share one type, so their order must match guiadoLambda31's
     * parameters exactly; a swap would still compile.
     */
    override operator fun invoke(): Any? {
        return guiadoLambda31(estadoA, estadoB, estadoC, tiempo, context, guiado, cantidad, activo, estadoD, bandera, estadoE)
    }
}
