/*
 * Holds the values gymSesionColumnaDetalle needs, including the session and exercise objects, a
 * name and two lists, and exposes them as a function shaped like a ColumnScope content lambda.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

class GymSesionColumnaDetalle(
    val onAction: Function1<*, *>,
    val sesion: JsonObject,
    val ejercicio: JsonObject,
    val acciones: AccionesSesion,
    val nombre: String,
    val primera: List<Any?>,
    val segunda: List<Any?>,
    val state0: MutableState<Any?>,
    val flag: Boolean,
    val state1: MutableState<Any?>,
    val state2: MutableState<Any?>
) : (ColumnScope?, Composer?, Int) -> Any? {
    /**
     * The scope, composer and changed arguments come after all captured fields, so this order must
     * match gymSesionColumnaDetalle's parameter list exactly.
     */
    override fun invoke(scope: ColumnScope?, composer: Composer?, changed: Int): Any? = gymSesionColumnaDetalle(
        onAction,
        sesion,
        ejercicio,
        acciones,
        nombre,
        primera,
        segunda,
        state0,
        flag,
        state1,
        state2,
        scope,
        composer,
        changed
    )
}
