package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

/** Paleta de los tonos de salud. */
object TonoSalud {
    val tinta = Color.Black
    val gris = Color(0xFF707070)
    val pizarra = Color(0xFF66789C)
    val pastilla = Color(0xFFF1F1F1)
    /**
     * Alpha 0x0B is about 4% black, giving a faint border over any background.
     */
    val borde = Color(0x0B000000)
    val fondoCristal = Color(0xFFEDEDF7)
    val flecha = Color(0xFF7A7A7A)
    val verde = Color(0xFF40A65C)
    val rojo = Color(0xFFE6544A)
    val gris2 = Color(0xFF8C8C8C)
}
