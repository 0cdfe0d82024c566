package com.belradex.fitxo

import kotlin.jvm.internal.Lambda

/** Clave de cada elemento de la lista, buscada por índice. */
class ItemsKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * The key function receives the element, not its index, and the index must be in range.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
