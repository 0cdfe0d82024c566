package com.belradex.fitxo

/** Resumen del tiempo de un día. */
data class EsquiMeteoDiaResumen(
    val dia: String,
    val titulo: String,
    val sf: String,
    val max: Double?,
    val min: Double?,
    val precipitacion: Double,
    val esNieve: Boolean,
    val viento: Double?,
    val racha: Double?,
    val color: EsquiMeteoSemaforo,
    val orientativo: Boolean,
    val prob: Double? = null,
)
