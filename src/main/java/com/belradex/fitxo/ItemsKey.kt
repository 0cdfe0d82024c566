/*
 * Turns a per-item key function into an index lookup over the captured items list.
 */
package com.belradex.fitxo

class ItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
