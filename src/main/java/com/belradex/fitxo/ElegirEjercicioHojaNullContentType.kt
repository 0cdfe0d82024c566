/*
 * Content-type function that ignores its item and always returns null.
 */
package com.belradex.fitxo

object ElegirEjercicioHojaNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
