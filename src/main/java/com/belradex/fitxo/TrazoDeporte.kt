/*
 * Carries a tipo string with two Int bounds, desde and hasta.
 */
package com.belradex.fitxo

data class TrazoDeporte(val tipo: String, val desde: Int, val hasta: Int)
