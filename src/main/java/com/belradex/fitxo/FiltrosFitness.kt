/*
 * Holds filter choices as strings, where empty means unset, plus a boolean flag, and counts how
 * many are active.
 */
package com.belradex.fitxo

/**
 * cuantos ignores zona and tipo, so setting nivel and sinSaltos gives 2.
 */
data class FiltrosFitness(
    val zona: String = "", val tipo: String = "", val nivel: String = "",
    val material: String = "", val duracion: String = "", val sinSaltos: Boolean = false
) { val cuantos get() = listOf(nivel, material, duracion).count { it.isNotEmpty() } + (if (sinSaltos) 1 else 0) }
