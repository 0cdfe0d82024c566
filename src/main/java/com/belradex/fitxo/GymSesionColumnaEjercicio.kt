/*
 * Captures the session, exercise, actions, state, context, flags and five mutable states, then
 * hands them together with the scope, composer and changed values to gymSesionColumnaEjercicio on
 * each invocation.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

class GymSesionColumnaEjercicio(
    val sesion: JsonObject,
    val ejercicio: JsonObject,
    val acciones: AccionesSesion,
    val estado: EstadoSesion,
    val datos: JsonObject,
    val editable: Boolean,
    val context: Context,
    val enabled: Boolean,
    val expanded: MutableState<Any?>,
    val flag: Boolean,
    val state1: MutableState<Any?>,
    val state2: MutableState<Any?>,
    val state3: MutableState<Any?>,
    val state4: MutableState<Any?>
) : (ColumnScope?, Composer?, Int) -> Any? {
    /**
     * Fourteen captured values come first, then the three call arguments. Three of them are
     * Booleans and five are MutableState<Any?>, so a reordering would swap values silently, with
     * no type error.
     */
    override fun invoke(scope: ColumnScope?, composer: Composer?, changed: Int): Any? = gymSesionColumnaEjercicio(
        sesion,
        ejercicio,
        acciones,
        estado,
        datos,
        editable,
        context,
        enabled,
        expanded,
        flag,
        state1,
        state2,
        state3,
        state4,
        scope,
        composer,
        changed
    )
}
