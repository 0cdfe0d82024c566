/*
 * Looks up the item at an index and returns its content type.
 */
package com.belradex.fitxo

class AmigosPerfilContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
