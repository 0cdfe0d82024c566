/*
 * Filter record parsed from JSON; id and titulo are required, emoji and sf optional.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/** Filtro/píldora del directorio. */
data class EsquiDirectorioFiltro(
  val id: String,
  val titulo: String,
  val emoji: String? = null,
  val sf: String? = null
) {
  companion object {
    fun de(o: JsonObject): EsquiDirectorioFiltro? {
      val id = o.s("id") ?: return null
      val t = o.s("titulo") ?: return null
      return EsquiDirectorioFiltro(id, t, o.s("emoji"), o.s("sf"))
    }
    /**
     * Drops objects under key k that de rejects rather than failing the whole list.
     */
    fun lista(o: JsonObject, k: String) = o.objs(k).mapNotNull { de(it) }
  }
}
