/*
 * Key function that returns null for every index it gets.
 */
package com.belradex.fitxo

object TarjetaEjercicioItemKeyNull : (Int) -> Nothing? {
    override fun invoke(item: Int): Nothing? = null
}
