/*
 * Groups id, text, icon, color, optional tag and a no-argument callback; equality also compares
 * the callback.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class EsquiDirectorioBoton(
  val id: String,
  val texto: String,
  val icono: ImageVector,
  val color: Color,
  val etiqueta: String? = null,
  val accion: () -> Unit
)
