package com.belradex.fitxo

// Default per-item value: null for every item.
object ItemsNullDefault : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means this can only ever return null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
