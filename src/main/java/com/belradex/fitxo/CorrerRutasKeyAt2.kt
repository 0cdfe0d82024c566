/*
 * Maps an index to the non-null key of the item there.
 */
package com.belradex.fitxo

class CorrerRutasKeyAt2(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override operator fun invoke(p1: Int): Any {
    return key(items.get(p1))
  }
}
