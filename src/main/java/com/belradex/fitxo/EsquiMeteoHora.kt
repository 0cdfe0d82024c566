package com.belradex.fitxo

/** Los datos del tiempo de una hora. */
data class EsquiMeteoHora(
    val fecha: Long,
    val temp: Double? = null,
    val sensacion: Double? = null,
    val viento: Double? = null,
    val racha: Double? = null,
    val visibilidad: Double? = null,
    val nubosidad: Double? = null,
    val nubesBajas: Double? = null,
    val humedad: Double? = null,
    val probPrecip: Double? = null,
    val nieveCm: Double? = null,
    val precipitacion: String = "none",
    val condicion: String = "",
    val uv: Int? = null,
    val lluviaMm: Double? = null,
)
