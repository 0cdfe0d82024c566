/*
 * Immutable data for one run tile: its kind, title, value, and an optional unit and chip.
 */
package com.belradex.fitxo

data class CasillaCarrera(
    val clase: Clase,
    val titulo: String,
    val valor: String,
    val unidad: String?,
    val chip: String? = null,
) {
    enum class Clase { RITMO, ULTIMO, MEDIO, PULSO, DESNIVEL, FRENTE, VELOCIDAD, MEDIA }
}
