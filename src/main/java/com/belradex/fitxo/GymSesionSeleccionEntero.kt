/*
 * Has the same fields in the same order as GymSesionCambioEntero, but routes the received integer
 * to gymSesionSeleccionEntero instead.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState

class GymSesionSeleccionEntero(
    val index: Int?,
    val state0: MutableState<Any?>,
    val onDone: Function4<*, *, *, *, *>,
    val peso: Double?,
    val state1: MutableState<Any?>,
    val state2: MutableState<Any?>,
    val state3: MutableState<Any?>,
    val flag: Boolean,
    val state4: MutableState<Any?>
) : (Int) -> Any? {
    /**
     * valor is appended after every captured field.
     */
    override fun invoke(valor: Int): Any? = gymSesionSeleccionEntero(
        index,
        state0,
        onDone,
        peso,
        state1,
        state2,
        state3,
        flag,
        state4,
        valor
    )
}
