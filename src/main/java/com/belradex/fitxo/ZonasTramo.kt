package com.belradex.fitxo

import kotlin.ranges.coerceIn

/** Tramo de zonas de color (desde–hasta), con techo opcional. */
data class ZonasTramo(val desde: Int, val hasta: Int, val techo: Boolean = false) {
    val una get() = desde == hasta
    /**
     * Techo is checked before una, so a capped tramo always names hasta.
     */
    fun texto(en: Boolean) =
        when {
            // Con techo se nombra la zona del máximo como tope.
            techo && en -> "Zone $hasta or lower"
            techo -> "Zona $hasta o menos"
            una && en -> "Zone $desde"
            una -> "Zona $desde"
            en -> "Zone $desde–$hasta"
            else -> "Zona $desde–$hasta"
        }

    companion object {
        fun de(desde: Int, hasta: Int, techo: Boolean = false): ZonasTramo {
            // Bounds are reordered and clamped to 1..5, and with techo desde becomes hasta.
            val lo = minOf(desde, hasta).coerceIn(1, 5)
            val hi = maxOf(desde, hasta).coerceIn(1, 5)
            // Con techo el tramo es solo la zona del máximo.
            return ZonasTramo(if (techo) hi else lo, hi, techo)
        }

        fun deMapa(m: Map<*, *>?): ZonasTramo? {
            val desde = (m?.get("desde") as? Number)?.toInt() ?: return null
            // Without "hasta", the result is a single-zone tramo at desde.
            val hasta = (m?.get("hasta") as? Number)?.toInt() ?: desde
            return de(desde, hasta, m?.get("techo") == true)
        }
    }
}
