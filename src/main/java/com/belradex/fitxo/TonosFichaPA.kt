/*
 * A fixed set of named colour constants with no logic, each created once when the object is first
 * accessed.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

object TonosFichaPA {
    val rosa = Color(0xFFFA114FL)
    val rosaFondo = Color(0xFFFDE7EEL)
    val azul = Color(0xFF2F80F5L)
    val grisFallo = Color(0xFFD5D7DEL)
    val grisFalloTexto = Color(0xFF5A5D68L)
    val verdeCasilla = Color(0xFFE4F7EEL)
    val amarillo = Color(0xFFFFD24DL)
    val rojo = Color(0xFFE53935L)
}
