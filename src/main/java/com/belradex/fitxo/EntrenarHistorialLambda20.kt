/*
 * A function object taking a Composer and an Int that forwards all twelve stored values, then both
 * arguments, to recomponerHistorialContenido.
 */
package com.belradex.fitxo

import androidx.compose.runtime.Composer

/**
 * changed and changed1 are fixed at construction, so every call passes the same two values.
 */
class EntrenarHistorialLambda20(val lista: List<Any?>, val lista2: List<Any?>, val texto: String, val alCambiar: (Any?) -> Any?, val cargando: Boolean, val cargado: Boolean, val siguiente: String, val nav: Navegador, val alPulsar: () -> Any?, val alVolver: () -> Any?, val changed: Int, val changed1: Int) : (Composer, Int) -> Any? {
    override fun invoke(p1: Composer, p2: Int): Any? = recomponerHistorialContenido(lista, lista2, texto, alCambiar, cargando, cargado, siguiente, nav, alPulsar, alVolver, changed, changed1, p1, p2)
}
