/*
 * Chip record of three required strings, parsed from JSON.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/** Chip/píldora del directorio. */
data class EsquiDirectorioChip(val id: String, val titulo: String, val sf: String) {
  companion object {
    /**
     * Returns null when o.s gives null for id, titulo or sf, so only complete chips are built.
     */
    fun de(o: JsonObject): EsquiDirectorioChip? {
      val id = o.s("id") ?: return null
      val t = o.s("titulo") ?: return null
      val sf = o.s("sf") ?: return null
      return EsquiDirectorioChip(id, t, sf)
    }
  }
}
