/*
 * Closed set of three cases: Lista without data, Grupo with id and grupo, Gym with id.
 */
package com.belradex.fitxo

sealed class PasoGim {
    data object Lista : PasoGim()
    data class Grupo(val id: String, val grupo: String) : PasoGim()
    data class Gym(val id: String) : PasoGim()
}
