/*
 * Turns an item key function into an index-based one through items[index].
 */
package com.belradex.fitxo

class ContenidoKeyB(private val key: (Any?) -> Any?, private val items: List<*>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
