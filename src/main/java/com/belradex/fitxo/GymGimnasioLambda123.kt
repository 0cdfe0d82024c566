/*
 * Wraps a column-scoped composable body in a class so its captured values live in fields. Compose
 * calls invoke with the ColumnScope receiver, and that receiver is passed to lambda123 as the last
 * argument.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Contenido @Composable de columna de GymGimnasio que reenvía sus valores capturados. */
internal class GymGimnasioLambda123(
    private val onClick: () -> Unit,
    private val enabled: Boolean,
    private val onResult: @Composable () -> Unit,
    private val pendienteCaptura: MutableState<String>,
    private val pendienteCaptura2: MutableState<String>,
    private val animarZoom: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // The three MutableState holders are passed as objects rather than as their values at
        // construction, so lambda123 sees their current contents.
        lambda123(onClick, enabled, onResult, pendienteCaptura, pendienteCaptura2, animarZoom, p1)
    }
}
