/*
 * A fixed set of named colour constants with no logic, each created once when the object is first
 * accessed.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

object TonosRetosPA {
    val azul = Color(0xFF107EFEL)
    val pista = Color(0xFFE5E6EBL)
    val azulEtiqueta = Color(0xFF006CFEL)
    val fondoEtiqueta = Color(0xFFE0EBFDL)
    val gris = Color(0xFF6F6F7BL)
    val grisCifra = Color(0xFF7A7D8AL)
    val globo = Color(0xFFE8E9EFL)
    val raya = Color(0xFFEBECF0L)
    val verde = Color(0xFF21994FL)
}
