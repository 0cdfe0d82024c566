package com.belradex.fitxo

/** Pista del esquema del plano. */
data class EsquiGuiaPista(
    val n: String,
    val nombre: String,
    val hex: String,
    val caja: List<Double>?,
    val etiqueta: List<Double>?
)
