/*
 * Maps an index to key of items[i]. An out-of-range index throws.
 */
package com.belradex.fitxo

class ItemsDefaultKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
