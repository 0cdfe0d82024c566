/*
 * Immutable data for one goal capsule, with optional detail and progress.
 */
package com.belradex.fitxo

data class CapsulaObjetivo(
    val texto: String,
    val detalle: String?,
    val progreso: Double?,
    val tono: Tono,
) {
    enum class Tono { DEPORTE, BIEN, MAL, GRIS }
}
