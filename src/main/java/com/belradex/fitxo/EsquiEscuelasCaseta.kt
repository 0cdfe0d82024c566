/*
 * Immutable value pairing an identifier and coordinates with two strings.
 */
package com.belradex.fitxo

data class EsquiEscuelasCaseta(val id: String, val lat: Double, val lon: Double, val texto: String, val nombre: String)
