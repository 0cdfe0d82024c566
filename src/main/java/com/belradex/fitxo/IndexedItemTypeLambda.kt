package com.belradex.fitxo

/**
 * Every valid index gets a null content type, and invalid indexes throw from get.
 */
class IndexedItemTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
    // Reads the item only to check the index; items have no content type
    override fun invoke(p1: Int): Any? = items.get(p1).let { null }
}
