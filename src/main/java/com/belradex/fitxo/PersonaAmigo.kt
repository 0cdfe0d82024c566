package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/**
 * When built through de, marca is only "mejor", "oculto" or null.
 */
data class PersonaAmigo(
    val id: String,
    val nombre: String,
    val foto: String,
    val comparto: String? = null,        // lo que comparto con ella
    val meEnsena: String? = null,        // lo que me ensena
    val marca: String? = null            // "mejor" | "oculto"
) {
    companion object {
        // Sin id no hay persona; cualquier otra marca se descarta.
        fun de(j: JsonObject?): PersonaAmigo? {
            if (j == null) return null
            val id = j.s("id") ?: return null
            val marca = j.s("marca")
            // A missing name becomes an empty string, and a missing photo falls back to the
            // profile-photo path built from the id.
            return PersonaAmigo(
                id = id,
                nombre = j.s("nombre") ?: "",
                foto = j.s("foto") ?: "/api/foto/perfil/$id",
                comparto = j.s("comparto"),
                meEnsena = j.s("meEnsena"),
                marca = if (marca == "mejor" || marca == "oculto") marca else null
            )
        }
    }
}
