package com.belradex.fitxo

/** Estados de la grabación: listo, grabando, pausado, terminado. */
enum class EstadoGps { LISTO, GRABANDO, PAUSADO, TERMINADO }
