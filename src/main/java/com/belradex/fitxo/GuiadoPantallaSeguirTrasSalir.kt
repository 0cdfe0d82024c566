/*
 * Packages four Compose states into a no-argument function object that calls seguirTrasSalir with
 * them.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class GuiadoPantallaSeguirTrasSalir(
    private val saliendo: MutableState<Boolean>,
    private val pausaResto: MutableState<Double>,
    private val pausadoAlSalir: MutableState<Boolean>,
    private val fin: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        // The same state holders go in on every call, so the call sees whatever they hold at that
        // moment.
        seguirTrasSalir(saliendo, pausaResto, pausadoAlSalir, fin)
    }
}
