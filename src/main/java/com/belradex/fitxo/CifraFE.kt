package com.belradex.fitxo

/** Una cifra partida en número y unidad. `texto` es la forma plana. */
data class CifraFE(val valor: String, val unidad: String?, val texto: String)
