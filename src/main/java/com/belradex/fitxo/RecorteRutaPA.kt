/*
 * Splits a (lat, lon) route into a visible middle and hidden stretches at the start and finish,
 * sized by cumulative haversine distance. partir drops non-finite points, builds running
 * distances, chooses the cut with corte and has tramo slice each piece, interpolating the cut
 * points with punto. aviso explains when a short route gets a smaller cut than METROS_OCULTOS.
 */
package com.belradex.fitxo

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object RecorteRutaPA {

    /**
     * Pieces of a split route, with its total length in metres and the cut applied.
     */
    data class Partes(
        val visible: List<Pair<Double, Double>>,
        val inicio: List<Pair<Double, Double>>,
        val fin: List<Pair<Double, Double>>,
        val metros: Double,
        val corte: Double
    )

    const val METROS_OCULTOS = 200.0
    /**
     * 800 m: below this, corte is total / 4, which is less than METROS_OCULTOS.
     */
    const val RECORRIDO_CORTO = 4 * METROS_OCULTOS

    // Haversine distance in metres between two (lat, lon) points
    fun metros(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val r = 6_371_000.0
        val lat1 = a.first * (PI / 180); val lat2 = b.first * (PI / 180)
        val dLat = (b.first - a.first) * (PI / 180)
        val dLon = (b.second - a.second) * (PI / 180)
        val h = sin(dLat / 2).let { it * it } + cos(lat1) * cos(lat2) * sin(dLon / 2).let { it * it }
        // Clamping to 1 keeps asin defined when rounding pushes sqrt(h) above 1.
        return 2 * r * asin(min(1.0, sqrt(h)))
    }

    fun corte(total: Double): Double {
        if (!total.isFinite() || total <= 0) return 0.0
        // A quarter of the route, capped at 200 m; e.g. 600 m gives 150 and 2000 m gives 200.
        return min(METROS_OCULTOS, total / 4)
    }

    fun partir(crudos: List<Pair<Double, Double>>, o: OcultarRutaPA): Partes {
        val pts = crudos.filter { it.first.isFinite() && it.second.isFinite() }
        val acc = DoubleArray(pts.size.coerceAtLeast(1))
        for (i in 1 until pts.size) acc[i] = acc[i - 1] + metros(pts[i - 1], pts[i])
        val total = if (pts.isEmpty()) 0.0 else acc[pts.size - 1]

        if (pts.size < 2 || !o.algo) return Partes(pts, emptyList(), emptyList(), total, 0.0)
        // All points coincide, so the whole track goes into inicio.
        if (total <= 0) return Partes(emptyList(), pts, emptyList(), 0.0, 0.0)

        val c = corte(total)
        val desde = if (o.salida) c else 0.0
        val hasta = if (o.llegada) total - c else total
        return Partes(
            visible = tramo(pts, acc, desde, hasta),
            inicio = if (o.salida) tramo(pts, acc, 0.0, desde) else emptyList(),
            fin = if (o.llegada) tramo(pts, acc, hasta, total) else emptyList(),
            metros = total,
            corte = c
        )
    }

    private fun punto(pts: List<Pair<Double, Double>>, acc: DoubleArray, d: Double): Pair<Double, Double> {
        val total = acc[pts.size - 1]
        if (d <= 0) return pts[0]
        if (d >= total) return pts[pts.size - 1]
        var i = 1
        while (i < pts.size - 1 && acc[i] < d) i++
        val din = acc[i] - acc[i - 1]
        // A zero-length step takes the earlier point instead of dividing by zero; e.g. acc
        // [0,100,300] and d 150 give i 2 and f 0.25.
        val f = if (din > 0) (d - acc[i - 1]) / din else 0.0
        return pts[i - 1].first + (pts[i].first - pts[i - 1].first) * f to
            pts[i - 1].second + (pts[i].second - pts[i - 1].second) * f
    }

    private fun tramo(pts: List<Pair<Double, Double>>, acc: DoubleArray, a: Double, b: Double): List<Pair<Double, Double>> {
        if (b <= a) return emptyList()
        val out = mutableListOf(punto(pts, acc, a))
        // Only points strictly inside (a, b) are kept because the ends are the interpolated
        // points, so adjacent pieces share their cut point.
        pts.forEachIndexed { i, p -> if (acc[i] > a && acc[i] < b) out.add(p) }
        out.add(punto(pts, acc, b))
        return out
    }

    fun aviso(metros: Int, o: OcultarRutaPA, en: Boolean): String? {
        // Returns null unless something is hidden on a route shorter than RECORRIDO_CORTO, where
        // the cut falls below METROS_OCULTOS.
        if (!o.algo || metros <= 0 || metros >= RECORRIDO_CORTO) return null
        val corte = corte(metros.toDouble()).roundToInt()
        return if (en) {
            val lados = when {
                o.salida && o.llegada -> "from the start and the finish"
                o.salida -> "from the start"
                else -> "from the finish"
            }
            "Short route ($metros m): $corte m are hidden $lados, not ${METROS_OCULTOS.toInt()}, so some of the map shows."
        } else {
            val lados = when {
                o.salida && o.llegada -> "de la salida y de la llegada"
                o.salida -> "de la salida"
                else -> "de la llegada"
            }
            "Recorrido corto ($metros m): se ocultan $corte m $lados, no ${METROS_OCULTOS.toInt()}, para que se vea algo del mapa."
        }
    }
}
