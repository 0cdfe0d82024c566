package com.belradex.fitxo

import androidx.compose.ui.graphics.Color

/** Motivo: id, textos, símbolo y color. */
internal data class Motivo(val id: String, val es: String, val corto: String, val sf: String, val color: Color)
