package com.belradex.fitxo

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.JsonObject

/** Horarios y cuerpo de una clase registrada a mano. */
internal object ClaseLogica {
    /**
     * SimpleDateFormat is not thread-safe, so each call builds its own. UTC keeps the literal 'Z'
     * true.
     */
    private fun iso(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun iso(ms: Long): String = iso().format(Date(ms))

    /** Duración en minutos u horas: "45 min", "2 h", "1 h 30 min". */
    fun duracion(desde: Long, hasta: Long): String {
        // Integer division drops the seconds: 119,999 ms is 1 min. Less than one minute shows "—".
        // 90 min gives "1 h 30 min".
        val min = ((hasta - desde) / 60_000L).toInt()
        if (min <= 0) return "—"
        return when {
            min < 60 -> "$min min"
            min % 60 == 0 -> "${min / 60} h"
            else -> "${min / 60} h ${min % 60} min"
        }
    }

    /** Fin en el último múltiplo de cinco minutos e inicio [minutos] antes. */
    fun horasPorDefecto(ahora: Long, minutos: Int): Pair<Long, Long> {
        // 10:47:33 becomes 10:45:00; with 45 minutes, the start is 10:00:00.
        val fin = Calendar.getInstance().apply {
            timeInMillis = ahora
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.MINUTE, get(Calendar.MINUTE) - get(Calendar.MINUTE) % 5)
        }.timeInMillis
        return (fin - minutos * 60_000L) to fin
    }

    /** El día de [dia] con la hora y el minuto de [hora], en la zona horaria del móvil. */
    fun juntar(dia: Long, hora: Long): Long {
        // Both parts are read in the device time zone. Seconds and milliseconds are cleared.
        val h = Calendar.getInstance().apply { timeInMillis = hora }
        return Calendar.getInstance().apply {
            timeInMillis = dia
            set(Calendar.HOUR_OF_DAY, h.get(Calendar.HOUR_OF_DAY))
            set(Calendar.MINUTE, h.get(Calendar.MINUTE))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /** Qué le pasa al horario para que no se pueda guardar, o null si está bien. */
    fun problema(inicio: Long, fin: Long, ahora: Long, en: Boolean): String? = when {
        fin <= inicio -> if (en) "The end time has to be after the start time."
            else "La hora de fin tiene que ser después de la de inicio."
        // Up to five minutes after now is still allowed, so an end at the current minute passes.
        fin > ahora + 5 * 60_000L -> if (en) "That end time hasn't come yet. If the class starts now, tap \"Start now\"."
            else "Esa hora de fin aún no ha llegado. Si la clase empieza ahora, toca «Empieza ahora»."
        else -> null
    }

    /**
     * A blank name or centre becomes null, and so does a distance of zero or less.
     */
    fun cuerpo(tipo: String, inicio: Long, fin: Long, nombre: String?, centro: String?,
               segundos: Int? = null, largo: Int? = null, metros: Int? = null): JsonObject =
        Red.obj(
            "accion" to "clase", "tipo" to tipo,
            "inicio" to iso(inicio), "fin" to iso(fin),
            "nombre" to nombre?.trim()?.takeIf { it.isNotEmpty() },
            "centro" to centro?.trim()?.takeIf { it.isNotEmpty() },
            "segundos" to segundos, "largoM" to largo,
            "distanciaM" to metros?.takeIf { it > 0 },
        )

}
