package com.belradex.fitxo

/** Una barra de la mini-grafica. */
data class BarraParcial(val n: Int, val texto: String, val alto: Double, val mejor: Boolean)
