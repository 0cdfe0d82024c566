/*
 * Carries thirty-three captured values into a three-argument function object. Its invoke passes
 * them, followed by the BoxWithConstraintsScope, Composer and Int it receives, to guiadoLambda35
 * and returns that result.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

/**
 * Plain fields such as cantidad, cantidadB, numero, activo and bandera keep what was passed at
 * construction. The MutableState, MutableIntState, MutableDoubleState and MutableLongState fields
 * are shared holders whose later writes show through.
 */
class GymGuiadoLambda35(
    val cantidad: Double,
    val paso: GuiadoLogica.Paso,
    val activo: Boolean,
    val context: Context,
    val guiado: AccionesGuiado,
    val haptic: HapticFeedback,
    val lista: List<*>,
    val conjunto: Set<*>,
    val numero: Int,
    val estado: MutableState<*>,
    val cantidadB: Double,
    val indice: MutableIntState,
    val estadoB: MutableState<*>,
    val prefs: SharedPreferences,
    val estadoC: MutableState<*>,
    val estadoD: MutableState<*>,
    val estadoE: MutableState<*>,
    val bandera: Boolean,
    val estadoF: MutableState<*>,
    val estadoG: MutableState<*>,
    val estadoH: MutableState<*>,
    val funcion: Function1<*, *>,
    val pasoB: GuiadoLogica.Paso,
    val activoB: Boolean,
    val pasoC: GuiadoLogica.Paso,
    val valorDoble: MutableDoubleState,
    val tiempo: MutableLongState,
    val tiempoB: MutableLongState,
    val estadoI: MutableState<*>,
    val indiceB: MutableIntState,
    val estadoJ: MutableState<*>,
    val tiempoC: MutableLongState,
    val estadoK: MutableState<*>
) : Function3<BoxWithConstraintsScope?, Composer?, Int, Any?> {
    override operator fun invoke(
        p1: BoxWithConstraintsScope?,
        p2: Composer?,
        p3: Int
    ): Any? {
        // Many fields share a type: three Paso, three MutableLongState, two MutableIntState and
        // eleven MutableState. The argument order must match guiadoLambda35's parameters one for
        // one, since a swap would still compile.
        return guiadoLambda35(cantidad, paso, activo, context, guiado, haptic, lista, conjunto, numero, estado, cantidadB, indice, estadoB, prefs, estadoC, estadoD, estadoE, bandera, estadoF, estadoG, estadoH, funcion, pasoB, activoB, pasoC, valorDoble, tiempo, tiempoB, estadoI, indiceB, estadoJ, tiempoC, estadoK, p1, p2, p3)
    }
}
