/*
 * Turns an index, a weight, a flag, five states and a four-argument callback into an Int callback
 * whose received integer goes last to gymSesionCambioEntero.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState

class GymSesionCambioEntero(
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
     * index and peso may be null and are forwarded as they are.
     */
    override fun invoke(valor: Int): Any? = gymSesionCambioEntero(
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
