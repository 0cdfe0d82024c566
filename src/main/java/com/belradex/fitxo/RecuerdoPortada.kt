/*
 * Bundles seven values into one immutable, module-internal data class with generated equality and
 * copy.
 */
package com.belradex.fitxo

internal data class RecuerdoPortada(
    val datos: EsquiPortadaDatos?,
    val elegida: String?,
    val enLista: Boolean?,
    val atrasALista: Boolean,
    val desplazado: Int,
    val extras: EsquiEstacionExtras,
    val mia: String?,
)
