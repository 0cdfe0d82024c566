/*
 * Immutable record that pairs a ZonedDateTime and a Double with two strings and a cinta flag.
 */
package com.belradex.fitxo

import java.time.ZonedDateTime

data class PruebaGraficaVo2(
    val t: ZonedDateTime,
    val v: Double,
    val texto: String,
    val fecha: String,
    val cinta: Boolean
)
