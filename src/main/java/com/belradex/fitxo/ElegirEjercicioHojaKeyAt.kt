package com.belradex.fitxo

// Maps a list position to the key of the item at that position.
class ElegirEjercicioHojaKeyAt(
    internal val key: (Any?) -> Any?,
    internal val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, so pass only valid positions.
     */
    override fun invoke(index: Int): Any? = (key)(items[index])
}
