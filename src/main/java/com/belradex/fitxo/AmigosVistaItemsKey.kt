/*
 * Turns a list index into the key of the item there.
 */
package com.belradex.fitxo

internal class AmigosVistaItemsKey(private val key: (SolicitudPA) -> Any, private val items: List<SolicitudPA>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index]);
    }
}
