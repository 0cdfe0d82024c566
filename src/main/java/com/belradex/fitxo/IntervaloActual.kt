package com.belradex.fitxo

// Estado del intervalo en curso: tipo, segundos que quedan, posición n de total y duración.
data class IntervaloActual(val tipo: String, val quedan: Int, val n: Int, val total: Int, val dura: Int)
