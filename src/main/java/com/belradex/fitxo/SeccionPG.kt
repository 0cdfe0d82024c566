package com.belradex.fitxo

/** Sección con sus programas. */
data class SeccionPG(
    val id: String,
    val titulo: String,
    val familia: String?,
    val programas: List<ProgramaPG>,
)
