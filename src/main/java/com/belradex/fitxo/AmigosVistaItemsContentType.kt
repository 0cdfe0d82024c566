/*
 * Turns a list index into the content type of the item there.
 */
package com.belradex.fitxo

internal class AmigosVistaItemsContentType(private val contentType: (SolicitudPA) -> Any?, private val items: List<SolicitudPA>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index]);
    }
}
