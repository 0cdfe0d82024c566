/*
 * Builds a friend's profile from a JSON object: identity fields come from the nested "persona"
 * object, and everything else comes from the top level. The factory `de` gives up only when
 * "persona" or its id is missing. Otherwise it fills in defaults: an empty name, a photo path
 * built from the id, and the status "nuevo". Optional texts are trimmed and dropped when blank.
 * Two derived getters give a short display name and a PersonaAmigo carrying id, name and photo.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Perfil de un amigo. */
data class PerfilPA(
    val id: String, val nombre: String, val completo: String?, val foto: String,
    val estado: String, val sigo: Boolean?, val ciudad: String?, val amigo: Boolean,
    val entradas: List<EntradaMuro>,
    /** Texto del perfil. Puede no venir. */
    val texto: String?,
    /** "mejor", "oculto" o null. */
    val marca: String?,
    val conMarcas: Boolean,
    val recordsGym: String?,
    val recordsCorrer: String?,
    /** Sus retos, tal como vienen. */
    val retos: List<JsonObject>,
    val retosTexto: String?,
    val seguidores: Int?, val siguiendo: Int?,
    /** Aviso sobre seguir. Puede no venir. */
    val avisoSeguir: String?,
    /** Sus rutas, tal como vienen. */
    val rutas: List<JsonObject>,
) {
    /** Sin nombre completo, la primera palabra del nombre; si no, el nombre entero. */
    val corto: String get() = if (completo == null) nombre.split(" ").firstOrNull() ?: nombre else nombre
    /**
     * Builds a new PersonaAmigo on every read, from the same three fields.
     */
    val persona: PersonaAmigo get() = PersonaAmigo(id, nombre, foto)

    companion object {
        fun de(j: JsonObject): PerfilPA? {
            // Without "persona" there is no identity, so no profile is built at all.
            val p = j.o("persona") ?: return null
            val id = p.s("id") ?: return null
            val nombre = p.s("nombre") ?: ""
            // Keeps the full name only when it adds something to the name. For example, nombre
            // "Ana Ruiz" with completo "Ana Ruiz " becomes null, so corto gives "Ana". With
            // completo "Ana Ruiz López" it is kept, and corto gives "Ana Ruiz".
            val completo = p.s("completo")?.trim()?.takeIf { it.isNotEmpty() && it != nombre.trim() }
            // Only the exact contents "true" and "false" give a value. "1", "TRUE", a JSON null,
            // an array or a missing key all leave sigo null.
            val sigo = (p["sigo"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
            // Any value other than "mejor" or "oculto" is turned into null below. conMarcas still
            // records whether the "marca" key was present at all.
            val marca = j.s("marca")
            return PerfilPA(
                id = id, nombre = nombre, completo = completo,
                foto = p.s("foto") ?: "/api/foto/perfil/$id",
                estado = p.s("estado") ?: "nuevo",
                sigo = sigo, ciudad = p.s("ciudad"),
                amigo = j.b("amigo"), entradas = EntradaMuro.lista(j.objs("entradas")),
                texto = j.s("texto")?.trim()?.takeIf { it.isNotEmpty() },
                marca = if (marca == "mejor" || marca == "oculto") marca else null,
                conMarcas = j.containsKey("marca"),
                recordsGym = j.o("records")?.s("gym"),
                recordsCorrer = j.o("records")?.s("correr"),
                retos = j.objs("retos"),
                retosTexto = j.s("retosTexto")?.trim()?.takeIf { it.isNotEmpty() },
                seguidores = j.o("seguimiento")?.enteroPA("seguidores"),
                siguiendo = j.o("seguimiento")?.enteroPA("siguiendo"),
                avisoSeguir = j.s("avisoSeguir")?.trim()?.takeIf { it.isNotEmpty() },
                rutas = j.objs("rutas"),
            )
        }
    }
}
