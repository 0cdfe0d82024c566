/*
 * Adapts a per-item key function into a lookup by list index.
 */
package com.belradex.fitxo

private class EsquiEscuelasPantallaKey<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
