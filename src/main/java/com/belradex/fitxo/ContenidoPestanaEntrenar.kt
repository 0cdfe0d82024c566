/*
 * Wraps the Entrenar tab's box content as a plain function value of type (BoxScope, Composer, Int)
 * -> Unit. The constructor captures the navigator, JSON data, text, list, callbacks, focus
 * requester and four mutable states. Each call hands all of them to contenidoPestanaEntrenar.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.serialization.json.JsonObject

/** Contenido de caja de la pestaña Entrenar: guarda lo capturado y lo pasa a [contenidoPestanaEntrenar]. */
class ContenidoPestanaEntrenar(
    private val navegador: Navegador,
    private val json: JsonObject,
    private val texto: String,
    private val lista: List<JsonObject>,
    private val estado1: MutableState<String?>,
    private val onClick: (Int) -> Unit,
    private val estado2: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val focus: FocusRequester,
    private val onConfirm: () -> Unit,
    private val estado3: MutableState<Int?>,
    private val estado4: MutableState<JsonObject?>
) : (BoxScope, Composer, Int) -> Unit {
    /**
     * The captured values are read-only fields, so each invocation sees the same references; new
     * values need a new instance.
     */
    override fun invoke(boxScope: BoxScope, composer: Composer, changed: Int) {
        // Captured values go first in constructor order, then the three invocation arguments last,
        // matching contenidoPestanaEntrenar's parameter order.
        contenidoPestanaEntrenar(navegador, json, texto, lista, estado1, onClick, estado2, onDismiss, focus, onConfirm, estado3, estado4, boxScope, composer, changed)
    }
}
