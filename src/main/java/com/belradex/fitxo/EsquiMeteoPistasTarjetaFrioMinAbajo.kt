/*
 * Selector that returns pistas.sensacion for each hour, passing a null result through.
 */
package com.belradex.fitxo

private class EsquiMeteoPistasTarjetaFrioMinAbajo(private val pistas: EsquiMeteoPistas) : Function1<EsquiMeteoHora, Double?> {
    override fun invoke(h: EsquiMeteoHora): Double? = pistas.sensacion(h)
}
