/*
 * Builds the list of reaction types from a JSON object's `tiposReaccion` array, falling back to
 * six built-in types when no entry is usable. Each type carries labels, symbol names and a hex
 * color, and `colorPropio` replaces that color for the six built-in type keys.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/** Tipo de reacción (tipos dinámicos leídos de `tiposReaccion`);
 *  sin config, los seis por defecto. */
data class TipoReaccion(
    val tipo: String, val nombre: String, val emoji: String,
    val sf: String, val sfLleno: String, val color: String, val icono: String?,
) {
    /* Colores propios de los tipos de serie; el resto usa su `color` */
    val colorPropio: String
        get() = when (tipo) {
            "aplauso" -> "FF9500"
            "corazon" -> "FF2D55"
            "fuerza" -> "E8A15C"
            "asombro" -> "FFC800"
            "vamos" -> "FF9F0A"
            "trofeo" -> "FFB800"
            else -> color
        }

    companion object {
        val deSerie = listOf(
            TipoReaccion("aplauso", "Aplauso", "👏", "hands.clap", "hands.clap.fill", "FF9500", null),
            TipoReaccion("corazon", "Me encanta", "❤️", "heart", "heart.fill", "FF2D55", null),
            TipoReaccion("fuerza", "Fuerza", "💪🏻", "dumbbell", "dumbbell.fill", "118F83", "💪🏻"),
            TipoReaccion("asombro", "Asombro", "😱", "star", "star.fill", "AF52DE", "😱"),
            TipoReaccion("vamos", "¡Vamos!", "🙌🏻", "hands.and.sparkles", "hands.and.sparkles.fill", "FF9F0A", "🙌🏻"),
            TipoReaccion("trofeo", "Trofeo", "🏆", "trophy", "trophy.fill", "FFB800", null),
        )

        fun lista(j: JsonObject): List<TipoReaccion> {
            // Entries whose `tipo` is null are dropped. Any other missing field gets a default: an
            // entry with only tipo "x" gets nombre "x", an empty emoji, "circle"/"circle.fill" and
            // color "8A8C99". A blank icono becomes null.
            val c = j.objs("tiposReaccion").mapNotNull { o ->
                val tipo = o.s("tipo") ?: return@mapNotNull null
                TipoReaccion(
                    tipo, o.s("nombre") ?: tipo, o.s("emoji").orEmpty(),
                    o.s("sf") ?: "circle", o.s("sfLleno") ?: "circle.fill",
                    o.s("color") ?: "8A8C99",
                    o.s("icono")?.takeIf { it.isNotBlank() },
                )
            }
            // If no entry survives, the six built-in types are returned instead.
            return c.ifEmpty { deSerie }
        }
    }
}
