/*
 * Always yields null as content type, whatever item it is given.
 */
package com.belradex.fitxo

object CorrerRutasNoContentType5 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
