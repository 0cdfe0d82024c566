/*
 * Value holder pairing a nullable prob with a non-null valor and an esNieve flag.
 */
package com.belradex.fitxo

data class EsquiMeteoPrecipDia(val prob: Double?, val valor: Double, val esNieve: Boolean)
