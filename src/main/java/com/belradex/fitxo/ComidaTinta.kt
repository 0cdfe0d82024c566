package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

/** Colores fijos de las pantallas de comida. */
object ComidaTinta {
    val medio = Color(0xFF118F83)

    val claro = Color(0xFF3FCFB4)

    val hondo = Color(0xFF04413E)

    val espuma = Color(0xFF96DFCE)

    /** Semitransparente. */
    val secundario = Color(0x993C3C43)

    /** Un gris del 0 al 1. */
    fun gris(x: Double): Color {
        // The same value feeds red, green and blue, so 0.5 gives a mid gray.
        val v = x.toFloat()
        return Color(v, v, v)
    }

    /** Color a partir de un texto hexadecimal, con gris como respaldo. */
    fun hex(h: String): Color = colorHex(h, Color.Gray)

    @get:JvmName("getMedioAlias") val Medio = medio
    @get:JvmName("getClaroAlias") val Claro = claro
    @get:JvmName("getHondoAlias") val Hondo = hondo

    /** Gris contado desde el blanco, en tanto por ciento: invGris(10.0) es gris(0.9). */
    fun invGris(pct: Double): Color = gris(1 - pct / 100)
}
