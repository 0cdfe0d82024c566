/*
 * A function object that hands its eleven stored values and the LazyListScope it receives to
 * contenidoLista, returning that call's result.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyListScope

class EntrenarHistorialLambda10(val lista: List<Any?>, val nav: Navegador, val lista2: List<Any?>, val texto: String, val alCambiar: (Any?) -> Any?, val alPulsar: () -> Any?, val cargando: Boolean, val cargado: Boolean, val siguiente: String, val mostrarMas: Boolean, val alVolver: () -> Any?) : (LazyListScope) -> Any? {
    /**
     * The argument order matches the constructor, with the scope appended last.
     */
    override fun invoke(p1: LazyListScope): Any? = contenidoLista(lista, nav, lista2, texto, alCambiar, alPulsar, cargando, cargado, siguiente, mostrarMas, alVolver, p1)
}
