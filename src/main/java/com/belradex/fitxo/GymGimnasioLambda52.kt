/*
 * Captures eighteen values of a column-scoped composable body and passes them, with the
 * ColumnScope receiver added last, to lambda52 on each invoke. gymId is a function, so the id is
 * produced when it is called rather than fixed at construction. edit and zoomId are state holders
 * shared with the code that built the instance.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** Contenido @Composable de columna de GymGimnasio que reenvía sus valores capturados. */
internal class GymGimnasioLambda52(
    private val d: JsonObject,
    private val cn: JsonObject,
    private val gymId: () -> String,
    private val s2: String,
    private val onVolver: () -> Unit,
    private val onCerrar: () -> Unit,
    private val afterMutate: () -> Unit,
    private val duplicando: Boolean,
    private val ruta: Boolean,
    private val copiada: String,
    private val onCopia: () -> Unit,
    private val edit: MutableState<JsonObject>,
    private val guardarEditados: (Boolean) -> Unit,
    private val removerEditado: (JsonObject) -> Unit,
    private val zoomId: MutableState<String?>,
    private val grupoEditando: (String) -> Unit,
    private val onMostrarCamara: () -> Unit,
    private val onPedirRuta: () -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // All nineteen arguments are positional. d and cn share a type, as do duplicando and ruta
        // and the no-argument callbacks, so a misordered call still compiles.
        lambda52(d, cn, gymId, s2, onVolver, onCerrar, afterMutate, duplicando, ruta, copiada, onCopia, edit, guardarEditados, removerEditado, zoomId, grupoEditando, onMostrarCamara, onPedirRuta, p1)
    }
}
