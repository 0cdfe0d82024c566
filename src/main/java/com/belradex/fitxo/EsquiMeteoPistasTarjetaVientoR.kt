/*
 * Extracts pistas.racha for an hour as a nullable Double value.
 */
package com.belradex.fitxo

private class EsquiMeteoPistasTarjetaVientoR(private val pistas: EsquiMeteoPistas) : Function1<EsquiMeteoHora, Double?> {
    override fun invoke(h: EsquiMeteoHora): Double? = pistas.racha(h)
}
