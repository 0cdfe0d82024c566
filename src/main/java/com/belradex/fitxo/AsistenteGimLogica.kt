package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

object AsistenteGimLogica {
    data class Paso(val id: String, val nombre: String, val piezas: List<String>)

    /** Qué hay que arreglar antes de empezar, o null si no hace falta aviso.
     * Primero el gimnasio (`sinGimnasio`), luego el vacío. Devuelve
     * (motivo, id, nombre del gimnasio). */
    fun aviso(gimnasio: JsonObject?): Triple<String, String, String>? {
        /**
         * No gym at all gives an empty id and an empty name.
         */
        val g = gimnasio ?: return Triple("sinGimnasio", "", "")
        val id = g.s("id").orEmpty()
        /**
         * A gym without an id never triggers a warning, even if it is empty.
         */
        if (id.isEmpty()) return null
        val detalle = g.s("detalle").orEmpty()
        /**
         * If "piezas" is missing, a detalle starting with "Vacío" or "Empty" counts as 0 and
         * anything else as 1.
         */
        val piezas = g.entero("piezas") ?: if (detalle.startsWith("Vacío") || detalle.startsWith("Empty")) 0 else 1
        return if (piezas <= 0) Triple("vacio", id, g.s("nombre").orEmpty()) else null
    }

    /** La página del asistente que arregla un aviso. */
    fun rutaConfigurar(aviso: Triple<String, String, String>): String =
        if (aviso.first == "sinGimnasio") "/entrenar/gimnasio?asistente=nuevo"
        else "/entrenar/gimnasio/${aviso.second}?asistente=1"

    /** Los grupos musculares, con los ids de aparato del catálogo de cada uno. */
    fun pasos(d: JsonObject): List<Paso> = d.objs("grupos").map { g ->
        val clave = g.s("id").orEmpty()
        // Catalogue entries matching this group's id, in catalogue order; entries without an id
        // are skipped, and a group with no matches gets an empty list.
        Paso(clave, g.s("nombre").orEmpty(),
            d.objs("catalogo").filter { it.s("grupo") == g.s("id") }
                .mapNotNull { it.s("id") })
    }

    /** "Ninguna pieza todavía" / "1 pieza" / "N piezas". */
    fun textoPiezas(n: Int, en: Boolean): String = when {
        // Negative counts read like zero.
        n <= 0 -> if (en) "No items yet" else "Ninguna pieza todavía"
        n == 1 -> if (en) "1 item" else "1 pieza"
        else -> if (en) "$n items" else "$n piezas"
    }

    /** "a, b y c" con el conector del idioma. */
    fun enumerar(xs: List<String>, en: Boolean): String {
        // An empty list gives "". Example: [a, b, c] gives "a, b y c", with no comma before the
        // connector.
        if (xs.size <= 1) return xs.firstOrNull().orEmpty()
        val conector = if (en) " and " else " y "
        return xs.dropLast(1).joinToString(", ") + conector + xs.last()
    }
}
