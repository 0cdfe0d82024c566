package com.belradex.fitxo

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Tipos de tramo de los entrenamientos por intervalos: nombres, rótulos,
 * formatos y colores.
 */
object TipoTramo {

    /** Nombre visible del tipo de tramo; los desconocidos salen con la
     *  inicial en mayúscula. */
    fun nombre(t: String, en: Boolean): String = when (t) {
        "calentar" -> if (en) "Warm up" else "Calentar"
        "correr" -> if (en) "Run" else "Correr"
        "trotar" -> if (en) "Jog" else "Trotar"
        "sprint" -> "Sprint"
        "rapido" -> if (en) "Brisk walk" else "Andar rápido"
        "andar" -> if (en) "Walk" else "Andar"
        "enfriar" -> if (en) "Cool down" else "Enfriar"
        "suave" -> if (en) "Easy" else "Suave"
        "fuerte" -> if (en) "Hard" else "Fuerte"
        else -> t.replaceFirstChar { it.uppercase() }
    }

    /** Nombre en español. */
    fun nombreEs(t: String): String = nombre(t, en = false)

    /** Rótulo en mayúsculas; `rapido` se abrevia a "RÁPIDO"/"FAST" (no "ANDAR RÁPIDO"). */
    fun rotulo(t: String, en: Boolean): String =
        if (t == "rapido") if (en) "FAST" else "RÁPIDO" else nombre(t, en).uppercase()

    /**
     * Work tramos. Calentar, enfriar, andar, suave and unknown types count as rest.
     */
    fun esTrabajo(t: String) = t in setOf("sprint", "correr", "trotar", "rapido", "fuerte")

    /* === Tipos de los editores === */

    /** Tipos del editor de series, por deporte. */
    fun delEditor(deporte: String): List<String> = when (deporte) {
        "bici" -> listOf("fuerte", "suave", "sprint")
        "andar" -> listOf("rapido", "andar", "correr")
        else -> listOf("correr", "andar", "sprint", "trotar")
    }

    /** Par de tipos libre, por deporte. */
    fun parLibre(deporte: String): List<String> = when (deporte) {
        "bici" -> listOf("fuerte", "suave")
        "andar" -> listOf("rapido", "andar")
        else -> listOf("correr", "andar")
    }

    /** Duración compacta: "45 s" · "2:30 min" · "5 min". */
    fun duracion(s: Int): String = when {
        // Whole minutes are checked first, so 180 gives "3 min" and 0 gives "0 min".
        s % 60 == 0 -> "${s / 60} min"
        // Only 120 s or more uses m:ss, e.g. 150 gives "2:30 min" while 90 stays "90 s".
        s >= 120 -> "%d:%02d min".format(Locale.US, s / 60, s % 60)
        else -> "$s s"
    }

    /** Distancia compacta: "100 m" · "1,5 km" (miles cerrados = "5 km"). */
    fun distancia(m: Int, en: Boolean = false): String = when {
        // Any value under 1000, including negatives, is shown in metres.
        m < 1000 -> "$m m"
        // Exact thousands drop the decimal: 5000 gives "5 km", 1500 gives "1,5 km" (or "1.5 km"
        // with en).
        m % 1000 == 0 -> "${m / 1000} km"
        else -> "%.1f km".format(Locale.US, m / 1000.0).let { if (en) it else it.replace('.', ',') }
    }

    /** "5 min" · "20 min" · "1 h" · "1 h 10 min". */
    fun total(s: Int): String {
        // Rounds to the nearest minute before splitting, so 3570 s gives "1 h" and 4200 s gives "1
        // h 10 min".
        val min = (s / 60.0).roundToInt()
        if (min < 60) return "$min min"
        val h = min / 60
        val m = min % 60
        return "$h h${if (m > 0) " $m min" else ""}"
    }

    /**
     * Distances in metres offered by the editor, in ascending order.
     */
    val distanciasEditor = listOf(100, 200, 300, 400, 500, 800, 1000, 1500, 1600, 2000, 3000, 5000)

    /* === Colores (RGB) === */

    /** Color RGB (sin alfa) de cada tipo de tramo. */
    fun color(t: String): Long = (mapOf(
        "correr" to 0x3EE9CA,
        "sprint" to 0xFF6A2E,
        "trotar" to 0x8FE36B,
        "rapido" to 0x8FE36B,
        "fuerte" to 0x3EE9CA,
        "suave" to 0x7CC8FF,
        "calentar" to 0xFFC247,
        "enfriar" to 0xB4A7FF,
        "andar" to 0x7CC8FF,
    )[t] ?: 0x3EE9CA).toLong()

    /** Color RGB (sin alfa) de cada tipo de tramo en el plan. */
    fun colorPlan(t: String): Long = (mapOf(
        "correr" to 0xFC4D03,
        "trotar" to 0x33B359,
        "rapido" to 0xFF3B30,
        "suave" to 0x007AFF,
        "calentar" to 0x30B0C7,
        "enfriar" to 0x30B0C7,
        "andar" to 0x33B359,
    )[t] ?: 0x8E8E93).toLong()
}
