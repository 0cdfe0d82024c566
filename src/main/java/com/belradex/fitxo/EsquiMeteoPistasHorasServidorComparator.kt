/*
 * Compares two EsquiMeteoHora values by fecha alone, ascending, placing a null fecha before any
 * other.
 */
package com.belradex.fitxo

import kotlin.comparisons.compareValues

private class EsquiMeteoPistasHorasServidorComparator : Comparator<EsquiMeteoHora> {

    override fun compare(a: EsquiMeteoHora, b: EsquiMeteoHora): Int {
        return compareValues(a.fecha, b.fecha)
    }

}
