package com.belradex.fitxo

import java.text.Normalizer
import java.util.Locale

/**
 * Estado de la lista de coincidencias de la agenda. Pura, sin Android.
 * Une lotes, deriva el nombre con el que el contacto está en tu agenda
 * y filtra el buscador que cruza nombre real y apodo.
 */
object AgendaListaPA {

    /** Une lotes por id sumando hashes sin repetir; ordena por nombre normalizado y luego por id. */
    fun unir(lotes: List<List<CoincidenciaAgendaPA>>): List<CoincidenciaAgendaPA> {
        // First occurrence of an id keeps its place and fields; later copies only add hashes it
        // lacks, so the hash list stays free of repeats.
        val out = LinkedHashMap<String, CoincidenciaAgendaPA>()
        for (lote in lotes) for (c in lote) {
            val prev = out[c.id]
            out[c.id] = if (prev == null) c
            else prev.copy(hashes = prev.hashes + c.hashes.filter { it !in prev.hashes })
        }
        // The id breaks ties between equal normalized names, so the order does not depend on batch
        // order.
        return out.values.sortedWith(compareBy({ clave(it.nombre) }, { it.id }))
    }

    /**
     * Nombre en TU agenda del match. Sale del índice de nombres por hash,
     * SOLO si difiere del nombre que publican (nombre/completo); si coincide,
     * no hay nada que añadir. También alimenta el filtro del buscador.
     */
    fun nombreEnAgenda(c: CoincidenciaAgendaPA, indice: IndiceAgendaPA): String? {
        // Only the first agenda name found, following hash order, is used; other names for the
        // same contact are ignored.
        val ctx = c.hashes
            .flatMap { indice.nombres[it] ?: emptyList() }
            .distinct()
            .firstOrNull() ?: return null
        val k = clave(ctx)
        // Comparing keys makes "José" and "jose" count as the same name, so no nickname is shown.
        if (k == clave(c.nombre)) return null
        if (c.completo != null && k == clave(c.completo)) return null
        return ctx
    }

    /** Refleja una acción local y por id: una fila cambia sin tocar las otras. */
    fun tras(xs: List<CoincidenciaAgendaPA>, id: String): List<CoincidenciaAgendaPA> =
        xs.map {
            // Only "nuevo" and "aceptar" advance; any other state is kept as is.
            if (it.id != id) it else it.copy(
                estado = when (it.estado) {
                    "nuevo" -> "pendiente"
                    "aceptar" -> "amigo"
                    else -> it.estado
                }
            )
        }

    /**
     * Buscador sobre todo lo listado: cruza el nombre que publica, su
     * completo y el nombre en tu agenda (apodo). Vacío = todo.
     */
    fun filtrar(xs: List<CoincidenciaAgendaPA>, q: String, indice: IndiceAgendaPA): List<CoincidenciaAgendaPA> {
        // A blank query normalizes to empty and returns the list unchanged.
        val qq = clave(q)
        if (qq.isEmpty()) return xs
        return xs.filter { c ->
            listOfNotNull(c.nombre, c.completo, nombreEnAgenda(c, indice))
                .any { clave(it).contains(qq) }
        }
    }

    /** Clave de orden/búsqueda: quita tildes, pasa a minúsculas y recorta. */
    fun clave(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale("es", "ES"))
            .trim()
}
