package com.belradex.fitxo

/** Entrada de un día de Gimnasio; `piezas` es opcional. */
data class GimnasioPG(
    val hay: Boolean,
    val id: String,
    val nombre: String,
    val detalle: String,
    val piezas: Int?,
)
