/*
 * Maps an index to contentType of items[i]. An out-of-range index throws.
 */
package com.belradex.fitxo

class ItemsDefaultContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
