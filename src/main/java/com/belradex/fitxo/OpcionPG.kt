package com.belradex.fitxo

// Opción de un filtro del catálogo: id y texto que se muestra.
data class OpcionPG(val id: String, val label: String)
