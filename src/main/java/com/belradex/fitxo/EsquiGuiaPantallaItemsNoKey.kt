/*
 * Ignores its argument and returns null for every input.
 */
package com.belradex.fitxo

object EsquiGuiaPantallaItemsNoKey : (Any) -> Any? {
    override fun invoke(p1: Any) = null
}
