/*
 * Each call passes the stored en flag and the given text to perfilNativaT.
 */
package com.belradex.fitxo

internal class PerfilNativaTraduccion3(private val en: Boolean) : (String) -> String { override fun invoke(texto: String) = perfilNativaT(en, texto) }
