/*
 * Captures a session object, two flags, five states, a four-argument callback and a nullable
 * weight, and calls gymSesionPesoAccionEstado with them when invoked without arguments.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

class GymSesionPesoAccionEstado(
    val sesion: JsonObject,
    val state0: MutableState<Any?>,
    val flag0: Boolean,
    val flag1: Boolean,
    val state1: MutableState<Any?>,
    val state2: MutableState<Any?>,
    val state3: MutableState<Any?>,
    val onDone: Function4<*, *, *, *, *>,
    val peso: Double?,
    val state4: MutableState<Any?>
) : () -> Any? {
    /**
     * The last state is forwarded after onDone and peso, unlike in GymSesionPesoAccion, so the two
     * classes are not interchangeable.
     */
    override fun invoke(): Any? = gymSesionPesoAccionEstado(
        sesion,
        state0,
        flag0,
        flag1,
        state1,
        state2,
        state3,
        onDone,
        peso,
        state4
    )
}
