package com.belradex.fitxo

/**
 * Adapts an index-and-item key function to an index-only one. Indexes out of range throw.
 */
class IndexedItemKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    // Key of the item at the given index
    override fun invoke(p1: Int): Any? = key(p1, items.get(p1))
}
