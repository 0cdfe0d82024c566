/*
 * Fixes the en flag so callers translate text through perfilNativaT with one argument.
 */
package com.belradex.fitxo

internal class PerfilNativaTraduccion2(private val en: Boolean) : (String) -> String { override fun invoke(texto: String) = perfilNativaT(en, texto) }
