/*
 * Looks up the chapter at an index and returns its content type.
 */
package com.belradex.fitxo

class EsquiGuiaPantallaItemsContentType(
    private val contentType: (EsquiGuiaVM.Capitulo) -> Any?,
    private val items: List<EsquiGuiaVM.Capitulo>
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(
        items[p1]
    )
}
