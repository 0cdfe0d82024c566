package com.belradex.fitxo

/* Un paso del recorrido guiado: la instrucción del giro y el punto al que
 * lleva (lat, lon). */
data class PasoGuiado(
    val giro: GiroRuta,
    val punto: Pair<Double, Double>,
)
