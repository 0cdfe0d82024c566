/*
 * Keyed by dia; every other field defaults to null, so a caller sets only the values it has.
 */
package com.belradex.fitxo

data class EsquiMeteoPrecipExtra(
    val dia: String,
    val probModelos: Double? = null,
    val mmModelos: Double? = null,
    val nieveCmModelos: Double? = null,
    val lluviaMmModelos: Double? = null,
    val aemet: Boolean? = null,
    val cotaAemet: Double? = null,
)
