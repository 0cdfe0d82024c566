/*
 * A three-argument function object that forwards its eleven stored values to contenidoCaja,
 * followed by the BoxScope, Composer and Int it is invoked with.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer

class EntrenarHistorialLambda19(val nav: Navegador, val lista: List<Any?>, val texto: String, val alCambiar: (Any?) -> Any?, val lista2: List<Any?>, val alPulsar: () -> Any?, val cargando: Boolean, val cargado: Boolean, val siguiente: String, val alVolver: () -> Any?, val mostrarMas: Boolean) : (BoxScope, Composer, Int) -> Any? {
    /**
     * The stored values keep constructor order, and the three call arguments come after them in
     * the order they were received.
     */
    override fun invoke(p1: BoxScope, p2: Composer, p3: Int): Any? = contenidoCaja(nav, lista, texto, alCambiar, lista2, alPulsar, cargando, cargado, siguiente, alVolver, mostrarMas, p1, p2, p3)
}
