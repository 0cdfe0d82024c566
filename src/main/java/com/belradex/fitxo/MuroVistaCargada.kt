package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/** Un muro ya cargado. `siguiente` es el cursor para cargar más; [sinCiudad] separa el caso «sin ciudad»
 * del muro vacío. */
data class MuroVistaCargada(
    val rotulo: String,
    val entradas: List<EntradaMuro>,
    val siguiente: String?,
    val sinCiudad: PreguntaCiudad?,
    val vacio: String?,
) {
    /** Añadir una página siguiente (sin repetir entradas por id) conservando el cursor más reciente. */
    fun anadir(p: MuroVistaCargada): MuroVistaCargada {
        // Existing entries come first and win on a repeated id, keeping their place and data.
        val nuevas = (entradas + p.entradas).distinctBy { it.id }
        // Only the cursor comes from the new page; null ends paging. The other fields stay from
        // the first page.
        return copy(entradas = nuevas, siguiente = p.siguiente)
    }

    companion object {
        fun de(j: JsonObject) = MuroVistaCargada(
            rotulo = j.s("rotulo").orEmpty(),
            entradas = EntradaMuro.lista(j.objs("entradas")),
            siguiente = j.s("siguiente")?.ifEmpty { null },
            sinCiudad = PreguntaCiudad.de(j.o("sinCiudad")),
            vacio = j.s("vacio"),
        )
    }
}
