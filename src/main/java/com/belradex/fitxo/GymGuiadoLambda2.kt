/*
 * A two-argument function object that appends the Composer and Int it receives after four captured
 * values and hands all six to guiadoLambda2.
 */
package com.belradex.fitxo

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class GymGuiadoLambda2(
    val estado0: MutableState<*>,
    val cantidad: Double,
    val indice: MutableIntState,
    val estado3: MutableState<*>
) : Function2<Composer?, Int, Any?> {
    override operator fun invoke(p1: Composer?, p2: Int): Any? {
        return guiadoLambda2(estado0, cantidad, indice, estado3, p1, p2)
    }
}
