/*
 * Immutable record of three strings; equality compares id, sf and texto together.
 */
package com.belradex.fitxo

data class EsquiMeteoAviso(val id: String, val sf: String, val texto: String)
