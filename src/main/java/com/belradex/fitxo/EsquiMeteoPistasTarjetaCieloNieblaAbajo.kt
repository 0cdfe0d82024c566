/*
 * Function1 predicate on EsquiMeteoHora that delegates the whole test to pistas.esNiebla.
 */
package com.belradex.fitxo

private class EsquiMeteoPistasTarjetaCieloNieblaAbajo(private val pistas: EsquiMeteoPistas) : Function1<EsquiMeteoHora, Boolean> {
    override fun invoke(h: EsquiMeteoHora): Boolean = pistas.esNiebla(h)
}
