/*
 * Turns an item content-type function into an index-based one through items[index].
 */
package com.belradex.fitxo

class ContenidoTypeB(private val contentType: (Any?) -> Any?, private val items: List<*>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
