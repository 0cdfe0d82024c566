/*
 * Immutable header record; grande, minima, sensacion, viento and racha accept null, unlike
 * precipitacion, both flags and fondo.
 */
package com.belradex.fitxo

data class EsquiMeteoCabecera(
    val titulo: String,
    val sf: String,
    val grande: Double?,
    val minima: Double?,
    val sensacion: Double?,
    val esAhora: Boolean,
    val precipitacion: Double,
    val esNieve: Boolean,
    val viento: Double?,
    val racha: Double?,
    val fondo: EsquiMeteoFondo
)
