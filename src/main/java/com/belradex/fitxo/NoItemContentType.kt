/*
 * Content type function that returns null for any item it gets.
 */
package com.belradex.fitxo

private fun NoItemContentType(it: Any?) = null
