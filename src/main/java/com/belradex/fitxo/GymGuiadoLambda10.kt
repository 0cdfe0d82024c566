/*
 * A no-argument function object that passes its ten captured values, in order, to guiadoLambda10
 * and returns that result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState

class GymGuiadoLambda10(
    val context: Context,
    val guiado: AccionesGuiado,
    val cantidad: Double,
    val activo: Boolean,
    val estadoA: MutableState<*>,
    val estadoB: MutableState<*>,
    val estadoC: MutableState<*>,
    val estadoD: MutableState<*>,
    val bandera: Boolean,
    val estadoE: MutableState<*>
) : Function0<Any?> {
    /**
     * The five MutableState fields are shared holders, so later writes to them show through here.
     */
    override operator fun invoke(): Any? {
        return guiadoLambda10(context, guiado, cantidad, activo, estadoA, estadoB, estadoC, estadoD, bandera, estadoE)
    }
}
