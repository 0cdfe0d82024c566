/*
 * Stores the values amigosBoxContent needs and composes it inside whatever BoxScope invoke
 * receives. Only references are stored, so the states and lists it touches are the caller's own,
 * and each recomposition of invoke reads their current values.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PestanaAmigosBoxLambda(private val nav: Navegador, private val control: AmigosControl, private val context: android.content.Context, private val accion: (PersonaAmigo) -> Unit, private val flag: Boolean, private val accionAlt: (PersonaAmigo) -> Unit, private val encontrados: SnapshotStateList<Triple<PersonaAmigo, String, String>>, private val sinCuenta: SnapshotStateList<Pair<String, String>>, private val estado1: MutableState<Boolean>, private val estado2: MutableState<Boolean>, private val estado3: MutableState<Boolean>, private val estado4: MutableState<PersonaAmigo?>, private val estado5: MutableState<PersonaAmigo?>, private val estado6: MutableState<PersonaAmigo?>, private val estado7: MutableState<Set<String>>, private val estado8: MutableState<Pair<String, String>?>, private val estado9: MutableState<String?>) {
    @Composable
    fun invoke(scope: BoxScope) {
        // nav comes first here, ahead of control, matching amigosBoxContent's parameter order; the
        // BoxScope always goes last.
        amigosBoxContent(nav, control, context, accion, flag, accionAlt, encontrados, sinCuenta, estado1, estado2, estado3, estado4, estado5, estado6, estado7, estado8, estado9, scope);
    }
}
