/*
 * Wraps perfilNativaT as a (String) -> String with the en flag fixed.
 */
package com.belradex.fitxo

internal class PerfilNativaTraduccion(private val en: Boolean) : (String) -> String { override fun invoke(texto: String) = perfilNativaT(en, texto) }
