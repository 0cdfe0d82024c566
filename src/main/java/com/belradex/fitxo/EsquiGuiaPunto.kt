package com.belradex.fitxo

/** Punto del plano con su posición geográfica. */
data class EsquiGuiaPunto(
    val id: String,
    val clase: String,
    val nombre: String,
    val sf: String,
    val hex: String,
    val lat: Double,
    val lon: Double
)
