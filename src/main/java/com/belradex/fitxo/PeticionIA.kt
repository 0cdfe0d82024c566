package com.belradex.fitxo

/**
 * Blank parts are dropped, so sistema "  " and usuario "Hola" give just "Hola".
 */
data class PeticionIA(
    val sistema: String,
    val usuario: String
) {
    /** Sistema y usuario en un solo bloque, sin las partes vacías. */
    fun unida(): String =
        listOf(sistema.trim(), usuario.trim()).filter { it.isNotEmpty() }.joinToString("\n\n")
}
