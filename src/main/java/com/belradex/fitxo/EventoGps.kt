package com.belradex.fitxo

/** Qué pasa con una lectura de GPS: la frase a decir, si la guía se
 *  pausa o sigue sola y si vibra. */
data class EventoGps(
    val frase: String? = null,
    val pausaAuto: Boolean = false,
    val sigueAuto: Boolean = false,
    val vibrar: VibraGps? = null,
    val guardarSola: Boolean = false,
    val sesionAcabada: Boolean = false,
    val recalcular: EventoGuia.Recalcular? = null,
)
