package com.belradex.fitxo

// Elemento del catálogo de planes: identificador, título, detalle y ruta.
data class ActivoPG(val id: String, val titulo: String, val detalle: String, val ruta: String)
