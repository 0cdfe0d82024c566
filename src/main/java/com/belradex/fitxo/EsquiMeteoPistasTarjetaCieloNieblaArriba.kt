/*
 * Hour predicate that runs the same pistas.esNiebla check as the Abajo variant.
 */
package com.belradex.fitxo

private class EsquiMeteoPistasTarjetaCieloNieblaArriba(private val pistas: EsquiMeteoPistas) : Function1<EsquiMeteoHora, Boolean> {
    override fun invoke(h: EsquiMeteoHora): Boolean = pistas.esNiebla(h)
}
