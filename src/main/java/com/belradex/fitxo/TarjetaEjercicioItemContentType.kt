/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.belradex.fitxo

class TarjetaEjercicioItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
