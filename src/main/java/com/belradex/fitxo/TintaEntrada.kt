/*
 * Holds fixed ARGB colors, all fully opaque, read directly as properties with no state or setup
 * order.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

// Los colores de las pantallas de entrada.
internal object TintaEntrada {
    val tinta = Color(0xFF14171F)
    val gris = Color(0xFF6E7087)
    val grisClaro = Color(0xFF999EB0)
    val borde = Color(0xFFE3E6F0)
    val turquesa = Color(0xFF17A899)
    val menta = Color(0xFF40D4BF)
    val lila = Color(0xFFB88AF0)
    val rojo = Color(0xFFB32929)
}
