package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Qué tramos de la ruta se ocultan. Por defecto ambos. */
data class OcultarRutaPA(val salida: Boolean, val llegada: Boolean) {
    /** Si hay algo que aplicar. */
    val algo: Boolean get() = salida || llegada
    /** Valor para la consulta. */
    val consulta: String get() = when {
        // Salida always comes before llegada, and when neither is set the value is "no".
        salida && llegada -> "salida,llegada"
        salida -> "salida"
        llegada -> "llegada"
        else -> "no"
    }
    fun cambiandoSalida(): OcultarRutaPA = copy(salida = !salida)
    fun cambiandoLlegada(): OcultarRutaPA = copy(llegada = !llegada)
    companion object {
        // By default both tramos are hidden.
        val deSerie = OcultarRutaPA(true, true)
        /** Lee los tramos del JSON; null si falta alguno. */
        fun de(j: JsonObject?): OcultarRutaPA? {
            if (j == null) return null
            // If either field is missing, null or not a boolean, the result is null, so the caller
            // falls back.
            val s = (j["salida"] as? JsonPrimitive)?.booleanOrNull ?: return null
            val l = (j["llegada"] as? JsonPrimitive)?.booleanOrNull ?: return null
            return OcultarRutaPA(s, l)
        }
    }
}
