/*
 * A no-argument function object that passes seventeen captured values, in order, to guiadoLambda5
 * and returns that result.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * lista and conjunto are star-projected, so this class only stores and forwards them without
 * reading their elements.
 */
class GymGuiadoLambda5(
    val lista: List<*>,
    val conjunto: Set<*>,
    val indice: MutableIntState,
    val guiado: AccionesGuiado,
    val estadoA: MutableState<*>,
    val estadoB: MutableState<*>,
    val indiceB: MutableIntState,
    val estadoC: MutableState<*>,
    val tiempo: MutableLongState,
    val cantidad: MutableDoubleState,
    val tiempoB: MutableLongState,
    val tiempoC: MutableLongState,
    val estadoD: MutableState<*>,
    val activo: Boolean,
    val activoB: Boolean,
    val context: Context,
    val estadoE: MutableState<*>
) : Function0<Any?> {
    /**
     * tiempo, tiempoB and tiempoC share a type, as do activo and activoB, so their order must
     * match guiadoLambda5 exactly.
     */
    override operator fun invoke(): Any? {
        return guiadoLambda5(lista, conjunto, indice, guiado, estadoA, estadoB, indiceB, estadoC, tiempo, cantidad, tiempoB, tiempoC, estadoD, activo, activoB, context, estadoE)
    }
}
