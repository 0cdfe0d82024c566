/*
 * Orders EsquiMeteoHora values by ascending fecha; compareValues puts a null fecha first.
 */
package com.belradex.fitxo

import kotlin.comparisons.compareValues

private class EsquiMeteoPistasDiasComparator : Comparator<EsquiMeteoHora> {

    override fun compare(a: EsquiMeteoHora, b: EsquiMeteoHora): Int {
        return compareValues(a.fecha, b.fecha)
    }

}
