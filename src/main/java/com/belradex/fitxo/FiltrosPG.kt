package com.belradex.fitxo

/**
 * cuantos counts only the fields sinHoja clears, so it is always 0 after sinHoja.
 */
data class FiltrosPG(
    val tipo: String = "", val estilo: String = "", val nivel: String = "",
    val objetivo: String = "", val dias: String = "", val duracion: String = ""
) { val cuantos get() = listOf(estilo, objetivo, dias, duracion).count { it.isNotEmpty() }
    // Keeps only tipo and nivel; every other filter is cleared
    fun sinHoja() = copy(tipo = tipo, estilo = "", nivel = nivel, objetivo = "", dias = "", duracion = "") }
