/*
 * Turns a per-item contentType function into an index lookup; an out-of-range index throws from
 * the list access.
 */
package com.belradex.fitxo

class ItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
