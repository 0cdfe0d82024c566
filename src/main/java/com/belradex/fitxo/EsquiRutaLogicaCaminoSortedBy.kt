package com.belradex.fitxo

/** Ordena entradas de mapa por su clave entera. */
class EsquiRutaLogicaCaminoSortedBy<T> : Comparator<T> {
    /**
     * Arguments must be Map.Entry; keys sort ascending, with null keys first.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(t: T, t2: T): Int =
        compareValues((t as Map.Entry<Int, *>).key, (t2 as Map.Entry<Int, *>).key)
}
