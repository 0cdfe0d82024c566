package com.belradex.fitxo

/** Marca del directorio para el plano 3D. */
data class EsquiDirectorioMarca(
    val id: String,
    val lat: Double,
    val lon: Double,
    val sf: String,
    val hex: String,
    val texto: String,
    val nombre: String? = null,
    val detalle: String? = null,
)
