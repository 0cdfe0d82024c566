/*
 * Same fields and order as GymGuiadoLambda10, but invoke passes the ten values to guiadoLambda15
 * and returns its result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableState

class GymGuiadoLambda15(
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
     * Five fields share the type MutableState<*>, so swapping two of them would still compile.
     */
    override operator fun invoke(): Any? {
        return guiadoLambda15(context, guiado, cantidad, activo, estadoA, estadoB, estadoC, estadoD, bandera, estadoE)
    }
}
