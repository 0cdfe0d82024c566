package com.belradex.fitxo

import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Geometría terrenal (esfera) pura, sin dependencias de Android. */
object Geo {
    private const val RADIO = 6_371_000.0   // radio medio de la Tierra, m
    private const val GRADO = PI / 180.0

    /** Distancia ortodrómica entre dos puntos (lat, lng) en grados. */
    fun metros(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dLat = (b.first - a.first) * GRADO
        val dLng = (b.second - a.second) * GRADO
        val h = sin(dLat / 2).let { it * it } +
            cos(a.first * GRADO) * cos(b.first * GRADO) * sin(dLng / 2).let { it * it }
        return 2 * RADIO * asin(minOf(1.0, sqrt(h)))
    }

    /** Rumbo inicial de `a` a `b` en grados (0 = norte, 90 = este, sentido horario). */
    fun rumbo(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val lat1 = a.first * GRADO
        val lat2 = b.first * GRADO
        val dLng = (b.second - a.second) * GRADO
        val y = sin(dLng) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)
        return normal(atan2(y, x) / GRADO)
    }

    /** Diferencia con signo entre dos rumbos, en (-180, 180]: negativo gira a la izquierda. */
    fun diferencia(desde: Double, hasta: Double): Double {
        val d = normal(hasta - desde)
        return if (d > 180) d - 360 else d
    }

    /** Proyección del punto `p` sobre el tramo `a`–`b`, en metros locales. Devuelve (t, distancia).
     *  `t` en [0,1] localiza la proyección dentro del tramo; la distancia (m) es la perpendicular
     *  a la recta del tramo si cae dentro, o hasta su extremo más cercano si cae fuera. */
    fun alTramo(p: Pair<Double, Double>, a: Pair<Double, Double>, b: Pair<Double, Double>):
        Pair<Double, Double> {
        val mLat = 111_194.92664455874             // m por grado de latitud
        val cosLat = cos((a.first + b.first) / 2 * GRADO)
        val axE = (b.second - a.second) * cosLat * mLat; val axN = (b.first - a.first) * mLat
        val apE = (p.second - a.second) * cosLat * mLat; val apN = (p.first - a.first) * mLat
        val longitud2 = axE * axE + axN * axN
        var t = 0.0
        if (longitud2 > 0) t = ((apE * axE + apN * axN) / longitud2).coerceIn(0.0, 1.0)
        val dE = apE - t * axE; val dN = apN - t * axN
        return t to sqrt(dE * dE + dN * dN)
    }

    /** Interpola linealmente entre `a` y `b` (suficiente para tramos cortos). */
    fun entre(a: Pair<Double, Double>, b: Pair<Double, Double>, t: Double): Pair<Double, Double> =
        (a.first + (b.first - a.first) * t) to (a.second + (b.second - a.second) * t)

    /** Longitud acumulada (m) desde el inicio de la ruta, una por punto. */
    fun acumulados(p: List<Pair<Double, Double>>): List<Double> {
        val out = ArrayList<Double>(p.size)
        var acc = 0.0
        for ((i, punto) in p.withIndex()) {
            if (i > 0) acc += metros(p[i - 1], punto)
            out.add(acc)
        }
        return out
    }

    /** Punto de la ruta a `m` metros del inicio, interpolando dentro del tramo. */
    fun punto(p: List<Pair<Double, Double>>, ac: List<Double>, m: Double): Pair<Double, Double> {
        if (p.isEmpty()) return 0.0 to 0.0
        if (m <= 0) return p[0]
        for (i in 1 until p.size) if (ac[i] >= m) {
            val sub = ac[i] - ac[i - 1]
            return if (sub > 0) entre(p[i - 1], p[i], (m - ac[i - 1]) / sub) else p[i]
        }
        return p.last()
    }

    /** Aligerado Douglas–Peucker de una polilínea: índices a conservar (siempre los extremos),
     *  dejando caer los puntos cuya desviación a la recta no supera `tolerancia` metros. */
    fun aligerar(p: List<Pair<Double, Double>>, tolerancia: Double): List<Int> {
        if (p.size <= 2) return p.indices.toList()
        val conservar = sortedSetOf(0, p.size - 1)
        val pila = ArrayDeque<Pair<Int, Int>>().apply { addLast(0 to p.size - 1) }
        while (pila.isNotEmpty()) {
            val (i, j) = pila.removeLast()
            if (j - i <= 1) continue
            var peor = -1.0; var iPeor = -1
            for (k in i + 1 until j) {
                val (_, d) = alTramo(p[k], p[i], p[j])
                if (d > peor) { peor = d; iPeor = k }
            }
            if (peor > tolerancia && iPeor > 0) { conservar.add(iPeor); pila.addLast(i to iPeor); pila.addLast(iPeor to j) }
        }
        return conservar.toList()
    }

    fun normal(r: Double): Double { val m = r % 360.0; return if (m < 0) m + 360 else m }
}
