/*
 * Immutable column record; every field except hora, cielo and niebla accepts null, and vientoMedio
 * defaults to null.
 */
package com.belradex.fitxo

data class EsquiMeteoColumna(
    val hora: Int,
    val frio: EsquiMeteoSemaforo?,
    val viento: EsquiMeteoSemaforo?,
    val cielo: String,
    val sensBorreguiles: Double?,
    val sensVeleta: Double?,
    val racha: Double?,
    val nieveCm: Double?,
    val niebla: Boolean,
    val vientoMedio: Double? = null
)
