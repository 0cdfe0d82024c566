/*
 * A no-argument function object that passes thirteen captured values, in order, to guiadoLambda4
 * and returns that result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

/**
 * Here cantidad is a MutableDoubleState, a shared holder, not the fixed Double that
 * GymGuiadoLambda10 and similar classes capture.
 */
class GymGuiadoLambda4(
    val haptic: HapticFeedback,
    val activo: Boolean,
    val estadoA: MutableState<*>,
    val indice: MutableIntState,
    val guiado: AccionesGuiado,
    val estadoB: MutableState<*>,
    val estadoC: MutableState<*>,
    val bandera: Boolean,
    val context: Context,
    val estadoD: MutableState<*>,
    val cantidad: MutableDoubleState,
    val tiempo: MutableLongState,
    val tiempoB: MutableLongState
) : Function0<Any?> {
    /**
     * tiempo and tiempoB share the MutableLongState type, so keep their order matching
     * guiadoLambda4.
     */
    override operator fun invoke(): Any? {
        return guiadoLambda4(haptic, activo, estadoA, indice, guiado, estadoB, estadoC, bandera, context, estadoD, cantidad, tiempo, tiempoB)
    }
}
