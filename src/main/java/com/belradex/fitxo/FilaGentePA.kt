package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Una fila del listado de gente para buscar y agregar amigos: el monitor con
 * sigo/meSigue más el estado de amistad.
 */
data class FilaGentePA(
  val id: String,
  val nombre: String,
  val foto: String,
  val estado: String,
  val sigo: Boolean?,
  val ciudad: String?,
  val meSigue: Boolean
) {
  /**
   * Built anew on each read, with only id, nombre and foto; estado and the follow flags are
   * dropped.
   */
  val persona: PersonaAmigo
    get() = PersonaAmigo(id = id, nombre = nombre, foto = foto)

  companion object {
    /** De un monitor en JSON: devuelve null si falta el id o está vacío. */
    fun de(j: JsonObject): FilaGentePA? {
      val id = j.s("id")?.takeIf { it.isNotEmpty() } ?: return null
      // sigo stays null unless the value is exactly "true" or "false", so unknown is kept apart
      // from not following.
      return FilaGentePA(
        id = id,
        nombre = j.s("nombre") ?: "",
        foto = j.s("foto") ?: "",
        estado = j.s("estado") ?: "nuevo",
        sigo = (j["sigo"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull(),
        ciudad = j.s("ciudad"),
        meSigue = j.b("meSigue")
      )
    }
  }
}
