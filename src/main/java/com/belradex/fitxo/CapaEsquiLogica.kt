/*
 * Geometry helpers for ski-area lines given as lat/lon point lists: a box-overlap test, selection
 * of the lines touching a box, and a widened outline around all lines. enRecuadro reads a box as
 * min lat, min lon, max lat, max lon.
 */
package com.belradex.fitxo

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object CapaEsquiLogica {

    /**
     * Returns true when the boxes overlap after caja grows by margen on every side, and shared
     * edges count as touching. A list of any size other than four gives false.
     */
    fun toca(caja: List<Double>, r: List<Double>, margen: Double = 0.0) =
        caja.size == 4 && r.size == 4 &&
            r[0] <= caja[2] + margen && r[2] >= caja[0] - margen &&
            r[1] <= caja[3] + margen && r[3] >= caja[1] - margen

    fun enRecuadro(
        lineas: List<List<EsquiEstacionPunto>>,
        r: List<Double>,
        margen: Double = 0.002,
    ): List<Int> {
        if (r.size != 4) return emptyList()
        val minLat = r[0] - margen; val minLon = r[1] - margen
        val maxLat = r[2] + margen; val maxLon = r[3] + margen
        fun dentro(p: EsquiEstacionPunto) = p.lat in minLat..maxLat && p.lon in minLon..maxLon
        return lineas.indices.filter { i ->
            val l = lineas[i]
            // A line is kept if one of its points is inside the grown box or if a segment's own
            // bounding box overlaps it. An empty line, or a one-point line outside the box, is
            // dropped.
            l.any { dentro(it) } || l.zipWithNext().any { (a, b) ->
                min(a.lat, b.lat) <= maxLat && max(a.lat, b.lat) >= minLat &&
                    min(a.lon, b.lon) <= maxLon && max(a.lon, b.lon) >= minLon
            }
        }
    }

    /** Casco convexo ensanchado `ensanche` metros (proyección local en metros), devuelto en lat/lon. */
    fun envolvente(
        lineas: List<List<EsquiEstacionPunto>>,
        ensanche: Double = 150.0,
    ): List<EsquiEstacionPunto> {
        val todos = lineas.flatten()
        val origen = todos.firstOrNull() ?: return emptyList()
        // Projects around the first point: metres per degree of longitude shrink with cos(lat),
        // about 55,600 at 60°.
        val mpLon = cos(origen.lat * PI / 180) * 111_195.0
        val mpLat = 111_195.0
        val pts = todos.map { ((it.lon - origen.lon) * mpLon) to ((it.lat - origen.lat) * mpLat) }
            .sortedWith(compareBy({ it.first }, { it.second }))
        fun cross(o: Pair<Double, Double>, a: Pair<Double, Double>, b: Pair<Double, Double>) =
            (a.first - o.first) * (b.second - o.second) - (a.second - o.second) * (b.first - o.first)
        val inf = mutableListOf<Pair<Double, Double>>()
        for (p in pts) {
            // In this monotone chain a non-positive cross product pops the last point, so
            // collinear and duplicate points are removed too.
            while (inf.size >= 2 && cross(inf[inf.size - 2], inf[inf.size - 1], p) <= 0) inf.removeAt(inf.size - 1)
            inf.add(p)
        }
        val sup = mutableListOf<Pair<Double, Double>>()
        for (p in pts.asReversed()) {
            while (sup.size >= 2 && cross(sup[sup.size - 2], sup[sup.size - 1], p) <= 0) sup.removeAt(sup.size - 1)
            sup.add(p)
        }
        val hull = inf.dropLast(1) + sup.dropLast(1)
        if (hull.size < 3) return emptyList()
        val cx = hull.sumOf { it.first } / hull.size
        val cy = hull.sumOf { it.second } / hull.size
        return hull.map { (x, y) ->
            val dx = x - cx; val dy = y - cy
            val d = sqrt(dx * dx + dy * dy)
            // Each vertex moves ensanche metres away from the vertex centroid, so a vertex 100 m
            // out with ensanche 150 is scaled by 2.5 to 250 m.
            val e = if (d > 0) (d + ensanche) / d else 1.0
            val ex = dx * e + cx; val ey = dy * e + cy
            EsquiEstacionPunto(origen.lat + ey / mpLat, origen.lon + ex / mpLon)
        }
    }
}
