package com.belradex.fitxo

/** Acción pendiente de confirmar: qué mensaje, qué botón, si el botón va en verde y qué hacer al aceptar. */
internal data class Confirmacion(
    val texto: String,
    val boton: String,
    val verde: Boolean = false,
    val hacer: () -> Unit,
)
