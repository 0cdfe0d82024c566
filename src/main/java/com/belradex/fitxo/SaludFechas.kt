package com.belradex.fitxo

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

// Formateo de fechas para Salud.
object SaludFechas {
    private val mesesEs = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sept", "oct", "nov", "dic")
    private val mesesEn = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec")
    private val diasEs = listOf("lun", "mar", "mié", "jue", "vie", "sáb", "dom")
    private val diasEn = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    // Fecha ISO → zona horaria del usuario.
    fun fecha(t: String?): ZonedDateTime? = t?.let {
        // A null or unparseable string gives null instead of throwing; the instant is shown in the
        // device's default zone.
        runCatching { Instant.parse(it).atZone(ZoneId.systemDefault()) }.getOrNull()
    }

    /**
     * The index is monthValue - 1, so June (6) gives "jun" or "Jun".
     */
    fun mes(f: ZonedDateTime, en: Boolean): String =
        (if (en) mesesEn else mesesEs)[f.monthValue - 1]

    // "5 jun" / "5 Jun"; con conAnio, añade el año si no es el actual.
    fun dia(f: ZonedDateTime?, en: Boolean, conAnio: Boolean = false): String {
        if (f == null) return ""
        val base = "${f.dayOfMonth} ${mes(f, en)}"
        // The year is added only when it differs from the current year in the default zone.
        val anio = conAnio && f.year != ZonedDateTime.now().year
        return if (anio) "$base ${f.year}" else base
    }

    // "lun 5" / "Mon 5": día de la semana + número del día.
    fun diaSemana(f: ZonedDateTime, en: Boolean): String =
        "${(if (en) diasEn else diasEs)[f.dayOfWeek.value - 1]} ${f.dayOfMonth}"

    fun mesAnio(f: ZonedDateTime, en: Boolean): String = "${mes(f, en)} ${f.year}"
}
