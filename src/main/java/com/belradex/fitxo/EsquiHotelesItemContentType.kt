/*
 * Turns a contentType function that takes an item into one that takes an index, by looking up
 * items[index].
 */
package com.belradex.fitxo

class EsquiHotelesItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<EsquiHotelesVM.Hotel>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
