package com.belradex.fitxo

/** Una lectura de GPS con precisión, altitud y velocidad cuando están disponibles. */
data class LecturaGps(
    val lat: Double,
    val lon: Double,
    val precision: Double,
    val ms: Long,
    val altitud: Double? = null,
    val precisionVertical: Double? = null,
    val velocidad: Double = -1.0,       // -1 = desconocida
)
