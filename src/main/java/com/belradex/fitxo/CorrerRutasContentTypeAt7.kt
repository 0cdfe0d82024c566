/*
 * Turns an index into contentType applied to the list item there.
 */
package com.belradex.fitxo

class CorrerRutasContentTypeAt7(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override operator fun invoke(p1: Int): Any? {
    return contentType(items.get(p1))
  }
}
