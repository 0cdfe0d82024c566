/*
 * Detects records as readings arrive: each (time, distance) reading extends a series, then lectura
 * asks mejorTramo for the fastest stretch of each target distance and compares its rounded seconds
 * with the mark. Only marks crossed since the previous reading are checked, unless cerrado is
 * true. Beaten distances go into batidos, so each one yields a single message from frase.
 */
package com.belradex.fitxo

import kotlin.math.min
import kotlin.math.roundToInt

class RecordsEnDirecto(
    val marcas: Map<Int, Int>,
    hecho: Pair<Double, Double>? = null
) {
    /**
     * (time, distance) points, seeded with hecho or (0, 0).
     */
    private val serie = mutableListOf(hecho ?: (0.0 to 0.0))
    /**
     * Distances already beaten, with their new seconds; lectura skips them afterwards.
     */
    val batidos = mutableMapOf<Int, Int>()

    fun lectura(t: Double, d: Double, cerrado: Boolean, en: Boolean): List<String> {
        // Read before the series changes, so revisar holds the marks in (previous distance, d].
        val ultimaD = serie.last().second
        val punto = serie.last()
        val prev = serie.getOrNull(serie.size - 2)
        // Readings that go backwards are not stored, but they still drive the checks below.
        if (t >= punto.first && d >= punto.second) {
            // Readings too close to the previous one replace the last point instead of adding a new one
            if (prev != null && t - prev.first < 2.0 && d - prev.second < 10.0) {
                serie[serie.size - 1] = t to d
            } else {
                serie.add(t to d)
            }
        }
        val revisar = marcas.keys.filter { it.toDouble() > ultimaD && it.toDouble() <= d }.toSet()
        if (!cerrado && revisar.isEmpty()) return emptyList()
        val soloEstas = if (cerrado) null else revisar
        val salida = mutableListOf<String>()
        for ((dist, marca) in marcas.toSortedMap()) {
            if (batidos.containsKey(dist)) continue
            if (soloEstas != null && dist !in soloEstas) continue
            if (marca <= 0) continue
            val mejor = mejorTramo(serie, dist.toDouble()) ?: continue
            val segundos = mejor.roundToInt()
            // Equalling a mark is not a record.
            if (segundos < marca) {
                batidos[dist] = segundos
                salida.add(frase(dist, segundos, en))
            }
        }
        return salida
    }

    companion object {
        // Shortest time needed to cover `dist` metres in a series of (time, distance) points,
        // interpolating where the segment ends (or where it starts, when the overshoot is larger
        // than the last step); null if the series never covers that distance.
        fun mejorTramo(p: List<Pair<Double, Double>>, dist: Double): Double? {
            if (dist <= 0 || p.size < 2) return null
            if (p.last().second < dist) return null
            val n = p.size
            var mejor = Double.POSITIVE_INFINITY
            var j = 0
            for (i in 1 until n) {
                // j only moves forward, to the latest start that still covers dist; e.g.
                // (0,0),(10,50),(20,100) with dist 60 overshoots by 40 within the last 50 m step,
                // giving 20 - 10*0.8 - 0 = 12 s.
                while (j + 1 < i && p[i].second - p[j + 1].second >= dist) j++
                if (!(p[i].second - p[j].second >= dist)) continue
                val sobra = (p[i].second - p[j].second) - dist
                val subida = p[i].second - p[i - 1].second
                val tAtras = if (subida > 0 && sobra <= subida) p[i].first - (p[i].first - p[i - 1].first) * (sobra / subida)
                else p[i].first
                val inicio = if (sobra > subida) p[j].first + (p[j + 1].first - p[j].first) * (sobra / (p[j + 1].second - p[j].second))
                else p[j].first
                mejor = min(mejor, tAtras - inicio)
            }
            return if (mejor.isFinite() && mejor > 0) mejor else null
        }

        fun nombreDistancia(m: Int, en: Boolean): String = when {
            m == 21097 -> if (en) "half marathon" else "media maratón"
            m == 42195 -> if (en) "marathon" else "maratón"
            m == 1000 -> if (en) "1K" else "1 kilómetro"
            // 1000 is matched first so Spanish uses the singular; 5000 gives "5K" or "5
            // kilómetros".
            m % 1000 == 0 -> if (en) "${m / 1000}K" else "${m / 1000} kilómetros"
            else -> HablaTramos.metros(m, en)
        }

        fun frase(m: Int, s: Int, en: Boolean): String {
            val nombre = nombreDistancia(m, en)
            val tiempo = HablaGps.tiempo(s, en)
            return if (en) "New $nombre record: $tiempo!" else "¡Nuevo récord de $nombre: $tiempo!"
        }

        fun deMapa(m: Map<*, *>?): Map<Int, Int> = m?.entries?.mapNotNull { (k, v) ->
            val dist = k.toString().toIntOrNull()
            // Non-integer values are truncated; entries with non-positive or unparsable parts are
            // dropped, and a null map gives an empty one.
            val seg = (v as? Number)?.toInt()
            if (dist != null && dist > 0 && seg != null && seg > 0) dist to seg else null
        }?.toMap() ?: emptyMap()
    }
}
