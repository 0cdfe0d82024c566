package com.belradex.fitxo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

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

/** Color de Salud desde su hex; turquesa si falta o no se lee. */
fun colorSalud(hex: String?): Color = colorHex(hex, Tinta.turquesa)

/** Icono de Salud desde su nombre SF. */
fun iconoSalud(sf: String?): ImageVector = iconoSF(sf)
