/*
 * Holds one choice: a typed value, its label and an optional icon.
 */
package com.belradex.fitxo

import androidx.compose.ui.graphics.vector.ImageVector

data class OpcionCristal2027<T>(val valor: T, val texto: String, val icono: ImageVector? = null)
