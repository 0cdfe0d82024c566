/*
 * Maps a list index to the key of the entry at that position.
 */
package com.belradex.fitxo

private fun ItemKeyAt(items: List<EntradaMuro>, key: (Any) -> Any?): (Int) -> Any? = { key(items[it]) }
