package com.belradex.fitxo

// Maps a list position to the content type of the item at that position.
class ElegirEjercicioHojaContentTypeAt(
    internal val contentType: (Any?) -> Any?,
    internal val items: List<Any?>
) : (Int) -> Any? {
    /**
     * items[index] throws for any position outside the list's bounds.
     */
    override fun invoke(index: Int): Any? = (contentType)(items[index])
}
