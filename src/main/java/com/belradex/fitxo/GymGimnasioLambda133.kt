/*
 * Holds the captured values of a column-scoped composable body in fields and passes them, with the
 * ColumnScope receiver last, to lambda133 on each invoke. The Boolean, String and List fields are
 * fixed when the instance is built. The MutableState and SnapshotStateList fields are holders
 * shared with whoever created the instance.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonObject

/** Contenido @Composable de columna de GymGimnasio que reenvía sus valores capturados. */
internal class GymGimnasioLambda133(
    private val enabled: Boolean,
    private val onResult: @Composable () -> Unit,
    private val d: JsonObject,
    private val onMostrarCamara: (String) -> Unit,
    private val animarZoom: Boolean,
    private val sheet2: String,
    private val pendientes: SnapshotStateList<String>,
    private val marcados: List<String>,
    private val animarZoom2: Boolean,
    private val pendienteCaptura: MutableState<String>,
    private val cerrar: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // Arguments are positional and must match lambda133's parameter order. animarZoom and
        // animarZoom2 have the same type, so swapping them would still compile.
        lambda133(enabled, onResult, d, onMostrarCamara, animarZoom, sheet2, pendientes, marcados, animarZoom2, pendienteCaptura, cerrar, p1)
    }
}
