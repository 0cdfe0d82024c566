package com.belradex.fitxo

/**
 * El destino de la guía: el encuadre del mapa (si lo hay) y los puntos marcados.
 */
data class EsquiGuiaDestino(
    val encuadre: List<Double>?,
    val marcas: List<EsquiGuiaPunto>,
    val pueblo: Boolean,
)
