/*
 * Pairs a required key with an optional name and coordinates, each defaulting to null.
 */
package com.belradex.fitxo

data class DondeRutas(
    val clave: String,
    val nombre: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
)
