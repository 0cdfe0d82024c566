package com.belradex.fitxo

/** Modo de cámara del plano. */
sealed interface EsquiPlano3DModo {
    /**
     * Camera with neither a replay script nor a followed route.
     */
    data object Normal : EsquiPlano3DModo

    /** Repetición descrita por el script `js`. */
    data class Repeticion(val js: String) : EsquiPlano3DModo

    /** Seguimiento en vivo a lo largo de `ruta`; `seguir` indica si la cámara lo sigue. */
    data class Vivo(
        val ruta: List<Pair<Double, Double>>,
        val seguir: Boolean = true,
        /** Desplazamiento vertical del encuadre respecto al punto seguido. */
        val abajo: Double = 0.0,
    ) : EsquiPlano3DModo
}
