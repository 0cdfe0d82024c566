package com.belradex.fitxo

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Cristal2027 — colores y degradados del cristal.
object Cristal2027 {
    /**
     * Values are 0xAARRGGBB; the leading FF makes every color here fully opaque, so none blends
     * with what lies beneath.
     */
    val turquesaLuz = Color(0xFF6BF5E0)
    val turquesa = Color(0xFF19BFAE)
    val turquesaHondo = Color(0xFF06838A)
    val TurquesaHondo = turquesaHondo
    val mentaClara = Color(0xFFE2F9EF)
    val menta = Color(0xFFB9EED8)
    val tinta = Color(0xFF0B4F5C)

    /** Degradado vertical del icono: de turquesa a turquesaHondo. */
    val degradadoIcono = Brush.verticalGradient(listOf(turquesa, turquesaHondo))

    /** Degradado vertical de menta: de mentaClara a menta. */
    val degradadoMenta = Brush.verticalGradient(listOf(mentaClara, menta))
}
