package com.belradex.fitxo

/** contentType por defecto de items(): devuelve siempre null. */
object ItemsDefaultKeyNull : Function1<Any?, Any?> {
    /**
     * Ignores the item, so every row reports the same null type.
     */
    override fun invoke(item: Any?): Any? = null
}
