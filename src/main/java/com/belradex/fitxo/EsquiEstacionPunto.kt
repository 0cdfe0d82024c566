package com.belradex.fitxo

/** Un punto geográfico: latitud y longitud. */
data class EsquiEstacionPunto(val lat: Double, val lon: Double)
