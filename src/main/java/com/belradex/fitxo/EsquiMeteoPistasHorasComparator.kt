/*
 * Sorts EsquiMeteoHora entries by fecha ascending via compareValues, with a null fecha first.
 */
package com.belradex.fitxo

import kotlin.comparisons.compareValues

private class EsquiMeteoPistasHorasComparator : Comparator<EsquiMeteoHora> {

    override fun compare(a: EsquiMeteoHora, b: EsquiMeteoHora): Int {
        return compareValues(a.fecha, b.fecha)
    }

}
