/*
 * A singleton function that ignores its argument and always returns null.
 */
package com.belradex.fitxo

object ContenidoNullDefaultC : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
