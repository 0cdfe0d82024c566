/*
 * Wraps the Progreso tab's box content as a function value of type (BoxScope, Composer, Int) ->
 * Unit. It captures two flags, callbacks, navigator, JSON data, text and two mutable states, and
 * forwards them on every call.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** Contenido de caja de la pestaña Progreso: guarda lo capturado y lo pasa a [contenidoPestanaProgreso]. */
class ContenidoPestanaProgreso(
    private val esActivo: Boolean,
    private val onDismiss: () -> Unit,
    private val navegador: Navegador,
    private val json: JsonObject,
    private val texto: String,
    private val estado1: MutableState<String>,
    private val onChange: (String) -> Unit,
    private val flag: Boolean,
    private val estado2: MutableState<String?>
) : (BoxScope, Composer, Int) -> Unit {
    /**
     * Every invocation reuses the references fixed at construction.
     */
    override fun invoke(boxScope: BoxScope, composer: Composer, changed: Int) {
        // Constructor values come first, then scope, composer and changed.
        contenidoPestanaProgreso(esActivo, onDismiss, navegador, json, texto, estado1, onChange, flag, estado2, boxScope, composer, changed)
    }
}
