package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

/** Polilínea pintable sobre el mapa. */
data class LineaMapa(
    val puntos: List<Pair<Double, Double>>,
    val color: Color,
    val ancho: Float = 6f,
    val opacidad: Float = 1f,
)
