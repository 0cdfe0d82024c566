/*
 * Turns one server JSON object into a SolicitudPA, returning null when the amistadId or the
 * persona cannot be read, so that a caller mapping a list can drop those entries.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

// Solicitud de amistad: el aviso (titulo/detalle) y la línea de comunes llegan ya preparados del servidor.
data class SolicitudPA(
    val id: String,                  // amistadId de la solicitud
    val persona: PersonaAmigo,
    val subtitulo: String?,
    val avisoTitulo: String,
    val avisoDetalle: String?,
    val datos: List<Pair<String, String>>,   // filas clave/valor (datos[...].valor/.texto)
    val lineaComunes: String?
) {
    companion object {
        fun de(j: JsonObject): SolicitudPA? {
            val id = j.s("amistadId") ?: return null
            val persona = PersonaAmigo.de(j.o("persona")) ?: return null
            val aviso = j.o("aviso")
            // Rows with no valor are skipped, and a missing texto becomes an empty string, so
            // {valor:"Edad"} gives the pair ("Edad", "").
            val datos = j.objs("datos").mapNotNull { d ->
                val v = d.s("valor") ?: return@mapNotNull null
                v to (d.s("texto") ?: "")
            }
            // When aviso or its titulo is absent, the title falls back to the persona's nombre.
            return SolicitudPA(
                id = id,
                persona = persona,
                subtitulo = j.s("subtitulo"),
                avisoTitulo = aviso?.s("titulo") ?: persona.nombre,
                avisoDetalle = aviso?.s("detalle"),
                datos = datos,
                lineaComunes = j.s("lineaComunes"))
        }
    }
}
