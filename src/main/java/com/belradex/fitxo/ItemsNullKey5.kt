package com.belradex.fitxo

import kotlin.jvm.internal.Lambda

/** Devuelve null para cualquier elemento. */
object ItemsNullKey5 : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Returns null for every element, so all elements share one value.
     */
    override fun invoke(value: Any?): Nothing? = null
}
