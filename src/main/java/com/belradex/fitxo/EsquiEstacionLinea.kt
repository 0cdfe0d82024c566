package com.belradex.fitxo

/** Una línea del plano (pista o remonte) con su color y sus puntos. */
data class EsquiEstacionLinea(
    val id: String,
    val remonte: Boolean,
    val hex: String,
    val puntos: List<EsquiEstacionPunto>,
)
