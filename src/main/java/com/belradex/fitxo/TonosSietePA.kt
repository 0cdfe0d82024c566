/*
 * Named colour constants plus a three-stop linear gradient. Unlike a getter, botonVerde is built
 * once and the same Brush is returned on every read.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object TonosSietePA {
    val verde = Color(0xFF1DBF8EL)
    val verdeTexto = Color(0xFF13A374L)
    val verdeFondo = Color(0xFFDDF7EEL)
    val vacio = Color(0xFFEEEFF3L)
    val naranja = Color(0xFFF59E0BL)
    val botonVerde = Brush.linearGradient(listOf(Color(0xFF0E7C74L), Color(0xFF1FAF9CL), Color(0xFF4CC9B4L)))
}
