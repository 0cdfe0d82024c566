/*
 * Maps a list index to contentType of the item at that position.
 */
package com.belradex.fitxo

private fun ItemContentTypeAt(items: List<Any>, contentType: (Any) -> Any?): (Int) -> Any? = { contentType(items[it]) }
