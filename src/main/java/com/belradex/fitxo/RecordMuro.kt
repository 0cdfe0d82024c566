package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/** Las bandas de récord del muro y cuántos récords hay en total. */
data class RecordMuro(val bandas: List<BandaRecord>, val total: Int = bandas.size) {

    companion object {
        /** Parser tolerante: los ausentes salen por defecto. Acepta los
         *  dos contratos, en orden: `lista` y, sin ella, los campos
         *  sueltos de un solo récord, con `total` = 1 + `otros`. */
        fun de(j: JsonObject?): RecordMuro? {
            if (j == null) return null
            val lista = j.objs("lista").mapNotNull { jr ->
                val corto = jr.s("corto")?.trim()?.ifEmpty { null } ?: return@mapNotNull null
                BandaRecord(corto, jr.s("valor")?.trim() ?: "",
                    jr.s("antes")?.trim()?.ifEmpty { null },
                    jr.s("sf") ?: "medal.fill")
            }
            // If every band was dropped, the single-record fields are read instead.
            if (lista.isNotEmpty()) return RecordMuro(lista)
            // contrato viejo: un solo récord; sin `corto` vale el título
            val titulo = j.s("titulo")?.trim() ?: ""
            val corto = j.s("corto")?.trim()?.ifEmpty { null }
                ?: if (titulo.isEmpty()) return null else "\u00a1$titulo!"
            // Two `otros` give a total of 3.
            return RecordMuro(listOf(BandaRecord(corto, j.s("valor")?.trim() ?: "",
                null, j.s("sf") ?: "medal.fill")), total = 1 + j.textosPA("otros").size)
        }
    }
}
