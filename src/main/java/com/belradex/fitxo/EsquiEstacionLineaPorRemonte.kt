package com.belradex.fitxo

import java.util.Comparator

/** Ordena las líneas dejando los remontes detrás de las pistas. */
internal class EsquiEstacionLineaPorRemonte<T> : Comparator<EsquiEstacionLinea> {
    /**
     * False sorts before true, so pistas precede remontes.
     */
    override fun compare(a: EsquiEstacionLinea, b: EsquiEstacionLinea): Int =
        compareValues(a.remonte, b.remonte)
}
