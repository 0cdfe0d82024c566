package com.belradex.fitxo

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Acción principal del detalle: texto, icono, etiqueta y [tipo] de la acción, y [accion] a
 * ejecutar al pulsarla (o null).
 */
data class EsquiDirectorioAccionPrincipal(
    val texto: String,
    val icono: ImageVector,
    val etiqueta: String,
    val tipo: String,
    val accion: (() -> Unit)?,
)
