package com.belradex.fitxo

/** Una lectura de posición GPS con sus precisiones y datos opcionales. */
data class EsquiGrabacionLectura(
    val lat: Double,
    val lon: Double,
    val precision: Double,
    val ms: Long,
    val alt: Double?,
    val precisionAlt: Double?,
    val vel: Double?,
    val precisionVel: Double?,
)
