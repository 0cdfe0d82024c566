package com.belradex.fitxo

/** un aviso: el texto, su sf y si la marca quedó encendida o apagada */
data class EsquiDirectorioAviso(val texto: String, val sf: String, val marca: Boolean)
