package com.belradex.fitxo

/** Una partícula de nieve: posición, tamaño y opacidad. */
data class EsquiMeteoParticula(val x: Double, val y: Double, val tam: Double, val opacidad: Double)
