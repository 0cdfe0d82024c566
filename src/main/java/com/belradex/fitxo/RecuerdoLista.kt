/*
 * Immutable data class bundling two flags, a query string and two integers.
 */
package com.belradex.fitxo

data class RecuerdoLista(
    val remontes: Boolean,
    val porZona: Boolean,
    val q: String,
    val indice: Int,
    val desplazado: Int
)
