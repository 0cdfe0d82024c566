/*
 * Turns a key function that takes an item into one that takes an index, through items[index].
 */
package com.belradex.fitxo

class EsquiHotelesItemKey(
    private val key: (Any) -> Any,
    private val items: List<EsquiHotelesVM.Hotel>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
