/*
 * Hour predicate that forwards each EsquiMeteoHora to pistas.esNieve and returns its answer.
 */
package com.belradex.fitxo

private class EsquiMeteoPistasTarjetaCieloHorasNieve(private val pistas: EsquiMeteoPistas) : Function1<EsquiMeteoHora, Boolean> {
    override fun invoke(h: EsquiMeteoHora): Boolean = pistas.esNieve(h)
}
