package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

/** Paleta de los tonos de vitalidad. */
object TonoVitalidad {
    val hondo = Color(0xFF00766B)
    val rojo = Color(0xFFF21D12)
    val corazon = Color(0xFFF5254A)
    val marino = Color(0xFF182045)
    val pizarra = Color(0xFF3D406B)
    val menta = Color(0xFFE0FEF5)
    val rosa = Color(0xFFFEF3F2)
    val rosaBorde = Color(0xFFFCE4E2)
    val rosaCirculo = Color(0xFFFEE1E0)
    val bordePaso = Color(0xFF42E2C4)
    val fondoPaso = Color(0xFFF2FFFB)
    val bordeCara = Color(0xFFEBEBF1)
    val gris = Color(0xFF8C8C8C)

    /** Color de la nota: gris sin dato, rojo por debajo de 50, hondo si no. */
    fun nota(score: Int?): Color = when {
        // Null is checked first. Exactly 50 already counts as hondo, and any score below it,
        // negatives included, is rojo.
        score == null -> gris; score < 50 -> rojo; else -> hondo
    }
}
