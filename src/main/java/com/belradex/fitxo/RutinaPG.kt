package com.belradex.fitxo

// ===== Rutinas curadas (tarjetas).

data class RutinaPG(val id: String, val nombre: String, val detalle: String, val primarios: List<String>, val secundarios: List<String>, val ruta: String)
