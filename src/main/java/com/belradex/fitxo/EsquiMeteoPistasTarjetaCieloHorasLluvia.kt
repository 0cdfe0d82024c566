/*
 * Predicate over EsquiMeteoHora that returns whatever pistas.esLluvia reports for that hour.
 */
package com.belradex.fitxo

private class EsquiMeteoPistasTarjetaCieloHorasLluvia(private val pistas: EsquiMeteoPistas) : Function1<EsquiMeteoHora, Boolean> {
    override fun invoke(h: EsquiMeteoHora): Boolean = pistas.esLluvia(h)
}
