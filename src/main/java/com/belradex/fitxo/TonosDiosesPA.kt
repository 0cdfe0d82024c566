/*
 * Named colour constants, plus a vertical gold gradient built from the light, base and deep gold
 * tones.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object TonosDiosesPA {
    val oro = Color(0xFFC9A24AL)
    val oroClaro = Color(0xFFF3DE9EL)
    val oroHondo = Color(0xFF8A6420L)
    val marmol = Color(0xFFFBF8F2L)
    val vena = Color(0xFFEFE6D2L)
    val tinta = Color(0xFF1F1A14L)
    val gris = Color(0xFF6E665AL)
    val pista = Color(0xFFE9E4DAL)
    val hoyFondo = Color(0xFFFFF6DFL)
    val bronce = Color(0xFFB87350L)
    val plata = Color(0xFFA9ADB3L)

    /**
     * Because this is a getter, each read builds a new Brush, with stops running top to bottom
     * from oroClaro to oroHondo.
     */
    val degradadoOro: Brush
        get() = Brush.verticalGradient(listOf(oroClaro, oro, oroHondo))
}
