/*
 * Captures the controller, result lists, states and actions so that a list-building function of
 * type (LazyListScope) -> Unit can be handed around as one object. Each invocation forwards
 * everything, plus the scope it receives, to amigosLazyContent.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PestanaAmigosLazyLambda(private val control: AmigosControl, private val encontrados: SnapshotStateList<Triple<PersonaAmigo, String, String>>, private val sinCuenta: SnapshotStateList<Pair<String, String>>, private val nav: Navegador, private val estado1: MutableState<Boolean>, private val estado2: MutableState<Boolean>, private val estado3: MutableState<Boolean>, private val estado4: MutableState<PersonaAmigo?>, private val context: android.content.Context, private val accion: (PersonaAmigo) -> Unit, private val estado5: MutableState<PersonaAmigo?>, private val accionAlt: (PersonaAmigo) -> Unit, private val flag: Boolean, private val estado6: MutableState<PersonaAmigo?>, private val estado7: MutableState<Set<String>>, private val estado8: MutableState<Pair<String, String>?>, private val estado9: MutableState<String?>) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        amigosLazyContent(control, encontrados, sinCuenta, nav, estado1, estado2, estado3, estado4, context, accion, estado5, accionAlt, flag, estado6, estado7, estado8, estado9, scope);
    }
}
