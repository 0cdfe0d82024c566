package com.belradex.fitxo

import androidx.compose.ui.graphics.vector.ImageVector

// Ruta, textos en es/en e icono de una pestaña.
data class Pestana(val ruta: String, val es: String, val en: String, val icono: ImageVector)
