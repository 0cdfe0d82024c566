/*
 * Shared colors and dp sizes for the directory UI, held in one singleton object.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Estilo del directorio: colores y medidas.
 */
object EsquiDirectorioEstilo {
  val azul = Color(0xFF1C6BF2L)
  /**
   * Derived from azul, so changing azul changes this tint too; 0.13 alpha is 13% opacity.
   */
  val azulSuave = azul.copy(alpha = 0.13f)
  val dorado = Color(0xFFB8870AL)

  // Colores de acción.
  val verdeLlamar = Color(0xFF299E4DL)
  val azulWeb = Color(0xFF0075DBL)
  val moradoLlegar = Color(0xFF5C54DBL)
  val naranjaMapa = Color(0xFFEB590DL)
  val naranjaCorreo = Color(0xFFED8C1AL)
  val reserva = Color(0xFFD92E6BL)
  val rojoReservar = Color(0xFFDB2645L)
  val novedad = Color(0xFF218C54L)
  val moradoEventos = Color(0xFF8C54D9L)

  val estrella = Color(0xFFF2A600L)
  val moradoHoteles = Color(0xFF7D3BEDL)

  /**
   * Given in dp so they scale with screen density.
   */
  val radioTarjeta = 22.dp
  val barra = 80.dp
}
