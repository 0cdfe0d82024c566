/*
 * Wraps every value the box content needs so it can be invoked later with a BoxScope, then hands
 * them to amigosBoxContentAlt. The lists and MutableState fields are references to the caller's
 * objects, so whatever the content writes to them the caller reads back.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PestanaAmigosBoxAltLambda(private val control: AmigosControl, private val nav: Navegador, private val context: android.content.Context, private val accion: (PersonaAmigo) -> Unit, private val flag: Boolean, private val accionAlt: (PersonaAmigo) -> Unit, private val encontrados: SnapshotStateList<Triple<PersonaAmigo, String, String>>, private val sinCuenta: SnapshotStateList<Pair<String, String>>, private val estado1: MutableState<Boolean>, private val estado2: MutableState<Boolean>, private val estado3: MutableState<Boolean>, private val estado4: MutableState<PersonaAmigo?>, private val estado5: MutableState<PersonaAmigo?>, private val estado6: MutableState<PersonaAmigo?>, private val estado7: MutableState<Set<String>>, private val estado8: MutableState<Pair<String, String>?>, private val estado9: MutableState<String?>) {
    @Composable
    fun invoke(scope: BoxScope) {
        // Order matters: amigosBoxContentAlt takes control before nav, the reverse of the plain
        // box wrapper, with the scope last.
        amigosBoxContentAlt(control, nav, context, accion, flag, accionAlt, encontrados, sinCuenta, estado1, estado2, estado3, estado4, estado5, estado6, estado7, estado8, estado9, scope);
    }
}
