package com.belradex.fitxo

/** Sitio guardado con su ubicación. */
data class SitioGps(
    val nombre: String,
    val detalle: String,
    val lat: Double,
    val lon: Double,
)
