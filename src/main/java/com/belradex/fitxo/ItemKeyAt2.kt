/*
 * Same index-to-key mapping, but each position holds a whole row list.
 */
package com.belradex.fitxo

private fun ItemKeyAt2(items: List<List<EntradaMuro>>, key: (Any) -> Any?): (Int) -> Any? = { key(items[it]) }
