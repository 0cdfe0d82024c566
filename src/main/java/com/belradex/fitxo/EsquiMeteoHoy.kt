package com.belradex.fitxo

/** El tiempo de hoy: tarjetas, avisos y tira. */
data class EsquiMeteoHoy(
    val dia: String,
    val tarjetas: List<EsquiMeteoTarjeta>,
    val avisos: List<EsquiMeteoAviso>,
    val tira: List<EsquiMeteoColumna>,
)
