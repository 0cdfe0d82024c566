package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/** Pregunta con título, texto opcional y un botón que lleva a una ruta (que empieza por "/"). */
data class PreguntaCiudad(
    val titulo: String,
    val texto: String?,
    val boton: String,
    val ruta: String,
) {
    companion object {
        /** Lee la pregunta de un JSON; sin título, botón o ruta válidos devuelve null. */
        fun de(j: JsonObject?): PreguntaCiudad? {
            if (j == null) return null
            // Titles made only of spaces are rejected.
            val titulo = j.s("titulo")?.trim()
                ?.takeIf { it.isNotEmpty() } ?: return null
            val boton = j.s("boton")?.trim()
                ?.takeIf { it.isNotEmpty() } ?: return null
            // The route is trimmed before the check, so " /x" is accepted as "/x".
            val ruta = j.s("ruta")?.trim()
                ?.takeIf { it.startsWith("/") } ?: return null
            // An empty text does not reject the question; it just stays null.
            val texto = j.s("texto")?.trim()
                ?.takeIf { it.isNotEmpty() }
            return PreguntaCiudad(titulo, texto, boton, ruta)
        }
    }
}
