package com.belradex.fitxo

/**
 * As a data class, equality, hashCode and copy cover all six fields.
 */
data class FaseIntervalo(
    val tipo: String,
    val segundos: Int?,
    val metros: Double?,
    val rep: Int,
    // Zona de pulso de la fase, si la tiene.
    val zona: ZonaPulso? = null,
    val suave: Boolean? = null
)
