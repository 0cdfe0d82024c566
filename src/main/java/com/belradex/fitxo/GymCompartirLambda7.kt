/*
 * Column content function object carrying a string, a confirm callback, a cancel callback taking
 * Any?, two states and an int state; it appends the scope, Composer and Int arguments when
 * forwarding to gymCompartirLambda7.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class GymCompartirLambda7(
    val texto: String,
    val onConfirm: () -> Any,
    val onCancel: (Any?) -> Any?,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val contadorState: MutableIntState
) : Function3<ColumnScope, Composer, Int, Any> {
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int): Any =
        gymCompartirLambda7(texto, onConfirm, onCancel, state1, state2, contadorState, p1, p2, p3)
}
