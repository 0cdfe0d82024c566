/*
 * Captures everything the school list needs, so the lazy list content can be passed around as a
 * plain function object.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

// Contenido de la lista de escuelas; el cuerpo vive en la pantalla.
private class EsquiEscuelasLambda5(
    private val vm: EsquiEscuelasVM,
    private val escuelas: List<EsquiEscuelasVM.Escuela>,
    private val lista: EsquiDirectorioEstadoLista,
    private val funcion: Function1<*, *>,
    private val navegador: Navegador,
    private val estado: MutableState<*>,
    private val texto: String,
    private val estado2: MutableState<*>,
    private val texto2: String,
    private val estado3: MutableState<*>,
) : (LazyListScope) -> Unit {
    /**
     * Forwards each call to esquiEscuelasLista, passing the captured values in constructor order.
     * The class holds no state of its own beyond them.
     */
    override fun invoke(scope: LazyListScope) {
        scope.esquiEscuelasLista(vm, escuelas, lista, funcion, navegador, estado, texto, estado2, texto2, estado3)
    }
}
