/*
 * Maps a tone string to a colour, reusing Tinta's mal and info colours for "mal" and "igual", and
 * this object's gris for null or unlisted tones.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

object TonosEV {
    val verde = Color(0xFF0B6E64L)
    val turquesa = Color(0xFF2EC4B6L)
    val gris = Color(0xFF7A7D88L)

    fun color(tono: String?) = when (tono) {
        "bien" -> Color(0xFF15803DL)
        "mal"  -> Tinta.mal
        "igual" -> Tinta.info
        else   -> gris
    }
}
