package com.belradex.fitxo

/**
 * De banda de entrenamiento (%FCmáx) y techo a zonas de color:
 *  - con techo, o con un mínimo por debajo del 50%, solo la zona del máximo;
 *  - si la banda cae en una sola zona, esa zona;
 *  - si una zona cubre al menos el 75% de la banda, solo esa;
 *  - si no, todo el tramo desde la zona del mínimo hasta la del máximo.
 */
object ZonasColor {
    fun de(minPct: Int, maxPct: Int, techo: Boolean = false): ZonasTramo {
        val mn = minOf(minPct, maxPct)
        val mx = maxOf(minPct, maxPct)
        val zMax = zonaTope(mx)
        // Only the top zone is returned, marked as techo, so texto reads "Zone N or lower".
        if (techo || mn < 50) return ZonasTramo(zMax, zMax, true)
        val baja = zona(mn.toDouble())
        // This also keeps rango above zero for the division below.
        if (zMax <= baja || mx <= mn) return ZonasTramo(baja, baja)
        val rango = (mx - mn).toDouble()
        // Zona que más puntos de la banda cubre; en empate gana la más baja.
        var winner = baja
        var mayor = 0.0
        for (z in baja..zMax) {
            // Zone z spans z*10+40 to z*10+50 (Z3 is 70–80), and Z1 and Z5 have no outer limit.
            val lo = if (z == 1) Double.NEGATIVE_INFINITY else (z * 10 + 40).toDouble()
            val hi = if (z == 5) Double.POSITIVE_INFINITY else (z * 10 + 50).toDouble()
            val ocupa = minOf(mx.toDouble(), hi) - maxOf(mn.toDouble(), lo)
            if (ocupa > mayor) { mayor = ocupa; winner = z }
        }
        // For 80–92, Z4 covers 10 of 12 points (0.83), so Z4 alone. For 85–95, each zone covers 5
        // (0.5), so the result is 4–5.
        if (mayor / rango >= 0.75) return ZonasTramo(winner, winner)
        return ZonasTramo(baja, zMax)
    }

    fun nombre(z: Int, en: Boolean): String {
        val noms = if (en) listOf("blue", "green", "yellow", "orange", "red")
                   else listOf("azul", "verde", "amarilla", "naranja", "roja")
        return noms[z.coerceIn(1, 5) - 1]
    }

    fun color(z: Int): Long =
        listOf(0x74FC, 0x23B453, 0xFED504, 0xFD8712, 0xFC301E)[z.coerceIn(1, 5) - 1].toLong()

    fun zona(pct: Double): Int = when {
        pct >= 90.0 -> 5; pct >= 80.0 -> 4; pct >= 70.0 -> 3; pct >= 60.0 -> 2; else -> 1
    }

    // Un máximo justo en el límite se queda en la zona de abajo: 90 es Z4, no Z5.
    fun zonaTope(maxPct: Int): Int = when {
        maxPct > 90 -> 5; maxPct > 80 -> 4; maxPct > 70 -> 3; maxPct > 60 -> 2; else -> 1
    }
}
