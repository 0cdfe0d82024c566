package com.belradex.fitxo

/** Ubicación de una ficha: una línea principal y, si la hay, una de detalle. */
data class EsquiDirectorioUbicacion(val principal: String, val detalle: String? = null)
