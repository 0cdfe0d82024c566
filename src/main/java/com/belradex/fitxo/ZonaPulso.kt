package com.belradex.fitxo

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Banda de pulso en % de FCmáx, con techo opcional.
 * El mínimo queda entre 30 y 100 y el máximo nunca pasa de 100 ni baja del mínimo.
 */
data class ZonaPulso(val min: Int, val max: Int, val techo: Boolean = false) {
    val zonas: ZonasTramo get() = ZonasColor.de(min, max, techo)

    /**
     * techo is written only when true, and deMapa reads a missing key as false.
     */
    fun aMapa(): Map<String, Any> = mapOf(
        "min" to min,
        "max" to max,
    ) + if (techo) mapOf("techo" to true) else emptyMap()

    companion object {
        val opciones = listOf(
            de(50, 60),   // Z1
            de(60, 70),   // Z2
            de(70, 80),   // Z3
            de(80, 90),   // Z4
            de(85, 95),   // Z4–Z5
            de(90, 100),  // Z5
        )

        fun de(minPct: Int, maxPct: Int, techo: Boolean = false): ZonaPulso {
            // Swapped bounds are reordered, and only the minimum has a floor: de(95, 20) gives
            // 30–95 and de(120, 110) gives 100–100.
            val min = minOf(minPct, maxPct).coerceIn(30, 100)
            val max = maxOf(minPct, maxPct).coerceAtMost(100)
            return ZonaPulso(min, maxOf(min, max), techo)
        }

        fun deMapa(m: Map<*, *>?): ZonaPulso? {
            // A missing or non-numeric "min" or "max" gives null.
            val min = (m?.get("min") as? Number)?.toInt() ?: return null
            val max = (m?.get("max") as? Number)?.toInt() ?: return null
            return de(min, max, m?.get("techo") == true)
        }
    }
}
