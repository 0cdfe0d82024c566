package com.belradex.fitxo

/**
 * Un evento dentro de un tramo: una frase de voz y/o una vibración,
 * ambas opcionales.
 */
data class EventoTramo(
    val frase: String? = null,
    val vibrar: Boolean = false,
    val finS: Int? = null,
    val marca: Int? = null,
    // Índice de fila del evento.
    val indice: Int? = null
)
