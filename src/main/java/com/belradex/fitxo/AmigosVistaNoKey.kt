/*
 * Content-type function that gives null for every request item.
 */
package com.belradex.fitxo

internal object AmigosVistaNoKey : (SolicitudPA) -> Any? {
    override fun invoke(item: SolicitudPA): Any? {
        return null;
    }
}
