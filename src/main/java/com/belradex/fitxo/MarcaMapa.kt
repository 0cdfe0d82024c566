package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

/**
 * Una marca suelta sobre el mapa: un punto circular con su color y su radio.
 */
data class MarcaMapa(
    val lat: Double,
    val lon: Double,
    val color: Color,
    val radio: Float = 7f,
)
