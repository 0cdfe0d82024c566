/*
 * A shared function that ignores its argument and always returns null.
 */
package com.belradex.fitxo

object EnviarAAmigoNullType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?) = null
}
