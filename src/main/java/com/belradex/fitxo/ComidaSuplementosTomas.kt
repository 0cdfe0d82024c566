package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/**
 * Mueve una toma de un suplemento de la lista de pendientes a la de tomados (o al revés)
 * sobre copias de ambas listas. Devuelve null si el cambio no se puede hacer.
 */
object ComidaSuplementosTomas {
    fun sumar(
        pendientes: List<JsonObject>,
        tomados: List<JsonObject>,
        id: String,
        delta: Int,
    ): Pair<List<JsonObject>, List<JsonObject>>? {
        val pend = pendientes.toMutableList()
        val toma = tomados.toMutableList()
        val ya = toma.indexOfFirst { it.s("id") == id }
        if (ya < 0) {
            // Aún no tomado: mover de pendientes a tomados con 1 toma.
            val i = pend.indexOfFirst { it.s("id") == id }
            // A first toma needs the item in pendientes and a positive delta, and always starts at
            // 1.
            if (i < 0 || delta <= 0) return null
            val sup = pend.removeAt(i).con("tomas" to jn(1), "tomado" to jb(true))
            toma.add(sup)
        } else {
            // Ya tomado: sumar una toma más si es repetible; o quitar una (a cero, vuelve a pendientes).
            val s = toma[ya]
            // A non-repetible item already taken refuses any further additions.
            if (delta > 0 && !s.b("repetible")) return null
            // The count never drops below zero: 2 tomas with delta -5 gives 0, which sends it back
            // to pendientes.
            val t = maxOf(0, (s.i("tomas") ?: 0) + delta)
            val sup = s.con("tomas" to jn(t), "tomado" to jb(t >= 1))
            if (t >= 1) toma[ya] = sup else {
                toma.removeAt(ya)
                pend.add(sup)
            }
        }
        return pend to toma
    }
}
