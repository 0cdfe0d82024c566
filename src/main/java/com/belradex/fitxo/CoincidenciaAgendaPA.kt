package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/** Una coincidencia de la agenda: cómo nombra PA a cada contacto (hashes) y
 *  su estado ("nuevo", "pendiente", "aceptar" o "amigo"; si no, "nuevo"). */
data class CoincidenciaAgendaPA(
    val id: String, val nombre: String, val completo: String?,
    val foto: String, val estado: String, val hashes: List<String>
) {
    companion object {
        /**
         * A missing or empty id yields null, so the contact is dropped instead of being built with
         * no key.
         */
        fun de(j: JsonObject): CoincidenciaAgendaPA? {
            val id = j.s("id") ?: return null
            if (id.isEmpty()) return null
            val e = j.s("estado") ?: ""
            // An absent or unlisted estado falls back to "nuevo", and a blank completo becomes
            // null.
            return CoincidenciaAgendaPA(
                id, j.s("nombre") ?: "",
                j.s("completo")?.takeIf { it.isNotBlank() },
                j.s("foto") ?: "",
                if (e in setOf("nuevo", "pendiente", "aceptar", "amigo")) e else "nuevo",
                j.textosPA("hashes"))
        }
    }
}
