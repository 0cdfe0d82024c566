/*
 * Maps an index to the key computed for that list element.
 */
package com.belradex.fitxo

class TarjetaEjercicioItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
