/*
 * Maps an hour to pistas.sensacion, a Double that may be null.
 */
package com.belradex.fitxo

private class EsquiMeteoPistasTarjetaFrioMejor(private val pistas: EsquiMeteoPistas) : Function1<EsquiMeteoHora, Double?> {
    override fun invoke(h: EsquiMeteoHora): Double? = pistas.sensacion(h)
}
