/*
 * Holds start and end coordinate pairs, optional street points, and a calculando flag.
 */
package com.belradex.fitxo

data class TramoRuta(
    val desde: Pair<Double, Double>,
    val hasta: Pair<Double, Double>,
    /** Ruta por calle. */
    val calles: List<Pair<Double, Double>>? = null,
    val calculando: Boolean = false
)
