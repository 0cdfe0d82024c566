/*
 * Checks whether a JSON program entry has its required text fields, and builds a display label
 * from its title and detail.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

object ProgramasFotoLogica {

    /**
     * An entry fails when any one of titulo, foto or ruta is null or blank; no other field is
     * checked.
     */
    fun valida(t: JsonObject): Boolean {
        if (t.s("titulo").isNullOrBlank()) return false
        if (t.s("foto").isNullOrBlank()) return false
        if (t.s("ruta").isNullOrBlank()) return false
        return true
    }

    fun etiqueta(t: JsonObject): String {
        val titulo = t.s("titulo")
        val detalle = t.s("detalle")?.takeIf { it.isNotBlank() }
        // A blank or missing detalle is dropped, so titulo "Yoga" with detalle "Flow" gives "Yoga,
        // Flow", and with a blank detalle gives just "Yoga".
        return listOfNotNull(titulo, detalle).joinToString(", ")
    }
}
