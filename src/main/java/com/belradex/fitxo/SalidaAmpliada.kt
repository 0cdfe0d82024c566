package com.belradex.fitxo

import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

/** Formateos del registro ampliado de la salida: el tiempo y las barras del
 * reparto por km con la altura ya escalada. */
object SalidaAmpliada {

    /** HH:MM:SS, ceñido entre 0 y 99:59:59. */
    fun tiempo(segundos: Int): String {
        // 359 999 s is 99:59:59. For example, 3725 s gives 01:02:05.
        val s = segundos.coerceIn(0, 359_999)
        val h = s / 3600
        val m = (s % 3600) / 60
        val seg = s % 60
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, seg)
    }

    /** Las barras del reparto por km. Los parciales no finitos o no positivos se
     * descartan; de una tanda larga se ven solo los últimos [caben] km, con el número
     * real de cada km. La altura es 1 para el parcial más rápido de los visibles y baja
     * cuanto más lento es el km, sin pasar de 0,3. El más rápido queda marcado si hay
     * más de una barra. */
    fun barras(parciales: List<Double>, caben: Int, bici: Boolean, en: Boolean): List<BarraParcial> {
        // The km number comes from the original index, so a discarded split leaves a gap in the
        // numbering.
        val todas = parciales.mapIndexedNotNull { i, s ->
            if (s.isNaN() || s.isInfinite() || s <= 0.0) null else (i + 1) to s
        }
        // Tanda larga: solo los [caben] km de la cola; la referencia es el menor
        // parcial de los visibles.
        val vista = todas.takeLast(caben.coerceAtLeast(0))
        // This also keeps minOf below from throwing on an empty list.
        if (vista.isEmpty()) return emptyList()
        val lento = vista.minOf { it.second }
        // On a tie, the earliest km with the minimum split is the one marked.
        val kmLento = vista.first { it.second == lento }.first
        // With a 300 s minimum, a 330 s km gets 1 - 4*30/300 = 0.6, and any km 17.5% or more
        // slower is held at 0.3.
        return vista.map { (km, s) ->
            BarraParcial(
                n = km,
                texto = if (bici) AvisosObjetivo.numeroFijo(min(999.0, 3600.0 / s), 1, en) else CifrasGps.reloj(s.roundToInt()),
                alto = (1.0 - 4.0 * (s - lento) / lento).coerceIn(0.3, 1.0),
                mejor = vista.size > 1 && km == kmLento, // con una sola barra no se marca
            )
        }
    }
}
