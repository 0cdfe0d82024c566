package com.belradex.fitxo

import kotlin.math.roundToInt

/** Cifras de la pantalla y de la voz: reloj y ritmo. */
object CifrasGps {
    /** m:ss por debajo de una hora, h:mm:ss desde ella: 900 → "15:00", 3725 → "1:02:05". */
    fun reloj(s: Int): String {
        val t = maxOf(0, s)
        val h = t / 3600
        val ms = "${t % 3600 / 60}:${(t % 60).toString().padStart(2, '0')}"
        return if (h > 0) "$h:${ms.padStart(5, '0')}" else ms
    }

    /** Segundos por unidad como reloj; sin ritmo creíble, "–:––". */
    fun ritmo(sPorUnidad: Double): String =
        if (!sPorUnidad.isFinite() || sPorUnidad <= 0 || sPorUnidad >= 3600) "\u2013:\u2013\u2013"
        else reloj(sPorUnidad.roundToInt())
}
