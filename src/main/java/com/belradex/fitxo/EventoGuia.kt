package com.belradex.fitxo

/** Lo que la guía puede anunciar al seguir una ruta. */
sealed class EventoGuia {
    data object Llegada : EventoGuia()
    data object DeVuelta : EventoGuia()
    data class Fuera(val metros: Double) : EventoGuia()
    data class Sigue(val metros: Double) : EventoGuia()
    /**
     * Aviso carries the distance left to step paso; Ahora names only the step, with no distance.
     */
    data class Aviso(val paso: Int, val metros: Double) : EventoGuia()
    data class Ahora(val paso: Int) : EventoGuia()
    /** Hay que recalcular la ruta desde un punto hacia otro. */
    data class Recalcular(val desde: Pair<Double, Double>, val hacia: Pair<Double, Double>, val metros: Double) : EventoGuia()
}
