package com.belradex.fitxo

// Opción de un menú: texto, si es peligrosa, si está activa, si va tras un separador y su acción.
data class OpcionPA(
    val texto: String,
    val peligro: Boolean = false,
    val activa: Boolean = true,
    val separador: Boolean = false,
    val accion: () -> Unit
)
