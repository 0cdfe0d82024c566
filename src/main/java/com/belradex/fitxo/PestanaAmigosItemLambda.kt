/*
 * Bundles the values one lazy list item needs and forwards them, with its LazyItemScope, to
 * amigosItemContent each time the item composes.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PestanaAmigosItemLambda(private val amigos: EstadoAmigos, private val estado1: MutableState<Int>, private val control: AmigosControl, private val nav: Navegador, private val context: android.content.Context, private val accion: (PersonaAmigo) -> Unit, private val estado2: MutableState<PersonaAmigo?>, private val estado3: MutableState<Set<String>>) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The states passed are the caller's own, so writes inside the item reach it.
        amigosItemContent(amigos, estado1, control, nav, context, accion, estado2, estado3, scope);
    }
}
