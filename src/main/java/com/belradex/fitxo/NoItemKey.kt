/*
 * Key function that returns null for any item it gets, ignoring its argument.
 */
package com.belradex.fitxo

private fun NoItemKey(it: Any?) = null
