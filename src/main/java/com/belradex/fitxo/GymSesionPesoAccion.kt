/*
 * Stores a session object, two flags, five states, a four-argument callback and a nullable weight,
 * and runs gymSesionPesoAccion with them as a no-argument callback.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

class GymSesionPesoAccion(
    val sesion: JsonObject,
    val state0: MutableState<Any?>,
    val flag0: Boolean,
    val flag1: Boolean,
    val state1: MutableState<Any?>,
    val state2: MutableState<Any?>,
    val state3: MutableState<Any?>,
    val state4: MutableState<Any?>,
    val onDone: Function4<*, *, *, *, *>,
    val peso: Double?
) : () -> Any? {
    /**
     * The field types match GymSesionPesoAccionEstado, but here the fifth state precedes onDone
     * and peso, following this function's parameter order.
     */
    override fun invoke(): Any? = gymSesionPesoAccion(
        sesion,
        state0,
        flag0,
        flag1,
        state1,
        state2,
        state3,
        state4,
        onDone,
        peso
    )
}
