/*
 * Fixed Compose colours for the station sheet, each given as fully opaque ARGB.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

// Paleta de la ficha de estación.
object EsquiEstacionColor {
    /**
     * Same value as EsquiEstacionLogica.HEX_ACENTO.
     */
    val acento = Color(0xFF1E7FD8)
    /**
     * Same value as EsquiEstacionLogica.HEX_REMONTE.
     */
    val remonte = Color(0xFF4B5563)
    val gris94 = Color(0xFFF0F0F0)
    val verde = Color(0xFF1FA34A)
    val dorado = Color(0xFFED9E14)
    val rojoRegistrar = Color(0xFFFF3B30)
    val enlace = Color(0xFF0075DB)
}
