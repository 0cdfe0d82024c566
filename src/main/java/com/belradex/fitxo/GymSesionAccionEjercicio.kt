/*
 * Bundles session data, an editable flag, a callback, the session actions and two states so they
 * can later run as one no-argument callback.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

class GymSesionAccionEjercicio(
    val datos: JsonObject,
    val editable: Boolean,
    val onDone: Function1<*, *>,
    val acciones: AccionesSesion,
    val state0: MutableState<Any?>,
    val state1: MutableState<Any?>
) : () -> Any? {
    /**
     * Each call forwards the captured values in declaration order and returns the result of
     * gymSesionAccionEjercicio.
     */
    override fun invoke(): Any? =
        gymSesionAccionEjercicio(datos, editable, onDone, acciones, state0, state1)
}
