/*
 * Holds nineteen captured values of a composable body with no receiver scope and passes them
 * unchanged to lambda57 whenever Compose invokes it. The Int fields and founJumpId are fixed at
 * construction, so a changed count or jump target needs a new instance. gymId stays a function and
 * is evaluated only when called.
 */
package com.belradex.fitxo

import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

/** Contenido @Composable de GymGimnasio que reenvía sus valores capturados. */
internal class GymGimnasioLambda57(
    private val cn: JsonObject,
    private val s2: String,
    private val founJumpId: String?,
    private val onJumpHecho: () -> Unit,
    private val onEditar: () -> Unit,
    private val editando: (JsonObject) -> Unit,
    private val eliminarEjercicio: () -> Unit,
    private val onZoom: () -> Unit,
    private val onSnack: () -> Unit,
    private val onCambio: (String) -> Unit,
    private val removerEditado: (JsonObject) -> Unit,
    private val onMarcar: (String) -> Unit,
    private val gymId: () -> String,
    private val ruta: Boolean,
    private val afterMutate: () -> Unit,
    private val watchFn: () -> Unit,
    private val cambios: Int,
    private val cambios1: Int,
    private val porDefecto: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // cambios, cambios1 and porDefecto are all Int, and many callbacks are () -> Unit, so this
        // order must mirror lambda57's parameters.
        lambda57(cn, s2, founJumpId, onJumpHecho, onEditar, editando, eliminarEjercicio, onZoom, onSnack, onCambio, removerEditado, onMarcar, gymId, ruta, afterMutate, watchFn, cambios, cambios1, porDefecto)
    }
}
