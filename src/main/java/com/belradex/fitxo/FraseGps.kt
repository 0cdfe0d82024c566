package com.belradex.fitxo

/**
 * Una frase de aviso del GPS: el texto a leer y su clase de aviso.
 */
data class FraseGps(val texto: String, val clase: ClaseAvisoGps)
