/*
 * Adapts a per-item content type function into a lookup by list index.
 */
package com.belradex.fitxo

private class EsquiEscuelasPantallaContentType<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
