/*
 * A function that ignores its argument and always returns null.
 */
package com.belradex.fitxo

object EsquiHotelesNoKey : (Any?) -> Nothing? {

    override fun invoke(value: Any?): Nothing? = null
}
