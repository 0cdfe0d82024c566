/*
 * Holds a fixed purple and maps a tone string to a colour, with null or any unlisted tone falling
 * back to a default colour.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

object TonosCH {
    val morado = Color(0xFFAF52DEL)
    fun color(tono: String?) = when (tono) {
        "bien"  -> Color(0xFF058C59L)
        "mal"   -> Color(0xFFDB2626L)
        "aviso" -> Color(0xFFB45309L)
        else    -> Color(0xFF9A9DA8L)
    }
}
