package com.belradex.fitxo

import kotlin.jvm.internal.Lambda

/** Tipo de contenido de cada elemento de la lista, buscado por índice. */
class ItemsContentType15(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Index must lie within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
