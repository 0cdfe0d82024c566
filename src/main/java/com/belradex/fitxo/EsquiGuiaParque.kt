package com.belradex.fitxo

/** Parque de nieve del plano (caja para el encuadre). */
data class EsquiGuiaParque(val id: String, val nombre: String, val caja: List<Double>)
