/*
 * Looks up the chapter at an index and returns its key.
 */
package com.belradex.fitxo

class EsquiGuiaPantallaItemsKey(
    private val key: (EsquiGuiaVM.Capitulo) -> Any,
    private val items: List<EsquiGuiaVM.Capitulo>
) : (Int) -> Any {
    override fun invoke(p1: Int) = key(
        items[p1]
    )
}
