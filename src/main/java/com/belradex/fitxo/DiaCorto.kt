package com.belradex.fitxo

import android.content.Context
import java.time.LocalDate

/** Short, relative labels for ISO dates ("yyyy-MM-dd"). */
object DiaCorto {
    private val meses = listOf(
        "ene", "feb", "mar", "abr", "may", "jun",
        "jul", "ago", "sep", "oct", "nov", "dic",
    )

    private fun tryParseDate(s: String): LocalDate? = try { LocalDate.parse(s) } catch (_: Throwable) { null }

    /** Days from [dia] to [hoy], or null if either date cannot be parsed. */
    fun atras(dia: String, hoy: String): Long? {
        val d = tryParseDate(dia) ?: return null
        val h = tryParseDate(hoy) ?: return null
        // Positive when [dia] is earlier: three days before [hoy] gives 3. Future dates give
        // negatives.
        return h.toEpochDay() - d.toEpochDay()
    }

    /**
     * "Hoy" / "Ayer" / "Anteayer", otherwise "d mmm", with the year appended
     * when it differs from [hoy]'s. Dates that cannot be parsed are returned as they are.
     */
    fun texto(c: Context, dia: String, hoy: String): String {
        val a = atras(dia, hoy) ?: return dia

        val diaTry = tryParseDate(dia) ?: return dia
        val hoyTry = tryParseDate(hoy) ?: return dia

        // Future dates give negative counts and fall through to the day-month form.
        return when (a) {
            0L -> tx(c, "Hoy")
            1L -> tx(c, "Ayer")
            2L -> tx(c, "Anteayer")
            else -> {
                // monthValue runs 1..12, hence the -1 into the zero-based list.
                val mes = tx(c, meses[diaTry.monthValue - 1])
                val ano = if (diaTry.year == hoyTry.year) "" else " ${diaTry.year}"
                "${diaTry.dayOfMonth} $mes$ano"
            }
        }
    }

    /** [dia] moved by [pasos] days, never past [hoy]. */
    fun mover(dia: String, hoy: String, pasos: Int): String {
        val d = tryParseDate(dia) ?: return dia
        val siguiente = d.plusDays(pasos.toLong()).toString()
        // Overshooting [hoy] clamps to it. If [hoy] cannot be parsed, the moved date is kept.
        return if ((atras(siguiente, hoy) ?: 0L) >= 0L) siguiente else hoy
    }

    /** Whether there are days after [dia] up to [hoy]. */
    fun hayDespues(dia: String, hoy: String): Boolean = (atras(dia, hoy) ?: 0L) > 0L
}
