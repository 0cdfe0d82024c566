package com.belradex.fitxo

/** Marcador geográfico que se pinta en el plano. */
data class EsquiPlano3DMarca(
    val id: String,
    val lat: Double, val lon: Double,
    val sf: String,
    val hex: String,
    val texto: String,
    val nombre: String? = null,
    val detalle: String? = null,
)
