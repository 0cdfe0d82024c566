/*
 * Immutable portion entry; gramos is a String rather than a number, so it holds any text
 * unchanged.
 */
package com.belradex.fitxo

data class RacionEditable(val id: Long, val etiqueta: String, val gramos: String)
