package com.belradex.fitxo

import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject

/** Ruta compartida: distancia y qué parte de la ruta ocultar. */
data class RutaCompartirPA(
    /** Distancia en metros. */
    val metros: Int,
    /** Qué parte de la ruta ocultar. */
    val ocultar: OcultarRutaPA,
) {
    companion object {
        /** Lee la ruta de un objeto JSON; null si falta la distancia o la parte a ocultar.
         *  Una distancia no finita cuenta como 0. */
        fun de(j: JsonObject?): RutaCompartirPA? = j?.let {
            // A missing distance makes de return null.
            val d = it.d("metros") ?: return null
            // NaN and infinities count as 0 and negatives rise to 0, so -3.4 m gives 0.
            RutaCompartirPA(if (d.isFinite()) d.roundToInt().coerceAtLeast(0) else 0,
                OcultarRutaPA.de(it) ?: return null)
        }
    }
}
