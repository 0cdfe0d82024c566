/*
 * Finds the quickest ski route across a resort map and turns it into step-by-step directions. Map
 * lines are projected to a local metre plane and split into nodes where runs cross or where line
 * ends come close. Runs become one-way timed edges, lifts become single ride edges, and nearby
 * ends are joined by two-way walking edges. `rutaCon` builds this graph for a level, chooses start
 * and target nodes, runs `camino` (Dijkstra on a binary heap), and hands the edges to `armar`,
 * which merges them into named steps with turn texts. `ruta` wraps this and retries with looser
 * levels when no route exists.
 */
package com.belradex.fitxo

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Rutas dentro del plano de la estación.
 *
 * Un grafo sobre las líneas del mapa: las pistas y remontes se cortan donde se
 * juntan, los extremos cercanos quedan enlazados a pie, y el algoritmo de
 * Dijkstra elige el camino más rápido con el nivel elegido.
 *
 * Todo en metros sobre un plano local (x=este, y=norte) centrado en la estación:
 * ahí rectas y distancias salen sin trampa. Este fichero solo calcula.
 */
object EsquiRutaLogica {

    /** A pie entre líneas, m/s. */
    const val VELOCIDAD_PIE = 0.8

    /**
     * Also the largest gap allowed between a GPS position and its nearest line before `rutaCon`
     * answers `Lejos`. `llegadas` uses it to cap a zone's entry stretch and as the radius around a
     * zone's point.
     */
    const val POSICION_M = 150.0   // radio de búsqueda alrededor de un punto
    /**
     * Used in `rutaCon` for every origin other than Pradollano: graph nodes within this distance
     * of an origin point become start nodes, each costing its walking time.
     */
    const val BORREGUILES_M = 120.0 // radio de salida en los demás orígenes
    const val PRADOLLANO_M = 60.0  // de Pradollano se sale muy cerca
    /**
     * Padding for each line's bounding box. Also the distance below which a run end is linked to
     * another run, and the distance `llegadas` uses to decide that one zone line flows into
     * another.
     */
    const val ENLACE_M = 35.0     // corredor entre líneas
    /**
     * Replaces `ENLACE_M` as the linking distance whenever either line of the pair is a lift.
     */
    const val ESTACION_M = 100.0  // enlace con un remonte

    /** Color de los remontes en el mapa. */
    const val HEX_REMONTE = "#4B5563"

    // ───────── Destinos ─────────

    sealed interface Destino {
        /**
         * The text after the first colon of the string passed to `destino`; it may itself contain
         * colons.
         */
        val id: String

        data class Pista(override val id: String) : Destino
        data class Remonte(override val id: String) : Destino
        data class Zona(override val id: String) : Destino
    }

    /** "pista:pm:es-12345" → Destino. */
    fun destino(x: String?): Destino? {
        // A null input becomes empty. That empty string has no colon, so it returns null on the
        // next check.
        val v = x?.trim().orEmpty()
        // Only the first colon splits. For "pista:pm:es-12345" the kind is "pista" and the id is
        // "pm:es-12345".
        val idx = v.indexOf(':')
        if (idx < 0) return null
        val id = v.substring(idx + 1)
        // A kind with nothing after the colon, such as "pista:", is rejected.
        if (id.isEmpty()) return null
        // The kind is matched case-sensitively; any other prefix gives null.
        return when (v.substring(0, idx)) {
            "pista" -> Destino.Pista(id)
            "remonte" -> Destino.Remonte(id)
            "zona" -> Destino.Zona(id)
            else -> null
        }
    }

    // ───────── Nivel ─────────

    /**
     * Qué pistas se aceptan en la ruta; [siguiente] es el nivel que abre más
     * pistas.
     */
    enum class Nivel(val corto: String, val largo: String) {
        FACIL("Verde y azul", "Solo verdes y azules"),
        ROJAS("Hasta rojas", "Hasta rojas"),
        TODAS("Todas", "Todas las pistas");

        /**
         * `ruta` follows this chain from the chosen level to retry a failed search. FACIL tries
         * ROJAS and then TODAS; TODAS has nothing to retry.
         */
        val siguiente: Nivel? get() = when (this) {
            FACIL -> ROJAS
            ROJAS -> TODAS
            TODAS -> null
        }
    }

    // ───────── Líneas ─────────

    /** Una línea del mapa, tal cual llega de la estación. */
    data class LineaRuta(
        val id: String,
        val remonte: Boolean,
        val puntos: List<Pair<Double, Double>>,
    )

    /** Las líneas del mapa de una estación, listas para la ruta. */
    fun lineas(e: EsquiPistasHoyLogica.Estacion?): List<LineaRuta> =
        e?.lineas?.map { LineaRuta(it.id, it.remonte, it.puntos) } ?: emptyList()

    /** Plano local, metros. Equirrectángulo centrado en la estación. */
    class Proyeccion(val lat0: Double, val lon0: Double) {
        // Longitude degrees shrink with the cosine of the centre latitude, so east-west metres are
        // scaled by this factor.
        private val k = cos(lat0 * PI / 180)
        // The centre (lat0, lon0) maps to (0, 0). x grows eastward and y northward, with the same
        // factor per degree on both axes after the cosine correction.
        fun xy(lat: Double, lon: Double): XY =
            XY((lon - lon0) * k * 111320.0, (lat - lat0) * 111320.0)

        // Exact inverse of `xy`. It turns plane points back into (lat, lon) pairs for the steps'
        // drawn geometry.
        fun latLon(q: XY): Pair<Double, Double> =
            Pair(q.y / 111320.0 + lat0, q.x / (111320.0 * k) + lon0)
    }

    /** Tramo recto: 1 m cuesta 1/velocidad s. */
    fun velocidadPista(color: String?): Double = when (color) {
        "verde" -> 3.5
        "azul" -> 4.5
        "roja", "negra" -> 5.0
        else -> 3.5
    }

    /** Multiplicador del tiempo según color y nivel; null = pista no elegible. */
    fun penalizacion(color: String?, nivel: Nivel): Double? {
        // Orange runs are never routable. Red and black are closed at FACIL, and black is also
        // closed at ROJAS.
        val prohibidaPorNivel =
            color == "naranja" ||
                ((color == "roja" || color == "negra") && nivel == Nivel.FACIL) ||
                (color == "negra" && nivel == Nivel.ROJAS)
        if (prohibidaPorNivel) return null
        // The multiplier scales only the Dijkstra cost, never the real seconds. For example, 100 m
        // of red at ROJAS is 20 s of skiing (5 m/s) but costs 36 s, so easier runs win close
        // choices. Null or unknown colours fall to 1.3 at every level.
        return when {
            color == "roja" && nivel == Nivel.ROJAS -> 1.8
            color == "roja" && nivel == Nivel.TODAS -> 1.15
            color == "negra" && nivel == Nivel.TODAS -> 1.5
            color == "verde" || color == "azul" -> 1.0
            else -> 1.3
        }
    }

    /**
     * Metres per second along the lift line. Lines whose owner is not a known lift get type
     * "remonte" from `lineasGrafo` and use the 3.0 fallback.
     */
    fun velocidadRemonte(tipo: String): Double = when (tipo) {
        "telesilla" -> 3.5
        "telecabina" -> 5.0
        "teleferico" -> 8.0
        "cinta" -> 0.8
        else -> 3.0
    }

    /** Cola y embarque, s. */
    fun embarque(tipo: String): Double = if (tipo == "cinta") 20.0 else 60.0

    // ───────── Geometría ─────────

    data class XY(val x: Double, val y: Double)
    /**
     * Straight-line distance in the local plane, in metres.
     */
    fun dist(a: XY, b: XY): Double {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return sqrt(dx * dx + dy * dy)
    }
    /**
     * Closest-point result: `s` is the distance along the line from its start, `d` is the gap to
     * the query point, and `p` is the point on the line.
     */
    data class Cercano(val s: Double, val d: Double, val p: XY)

    /** Punto más cercano de una línea en el plano. */
    fun cercano(l: Linea, q: XY): Cercano {
        // Las líneas del grafo tienen al menos dos puntos.
        var mejor = Cercano(0.0, Double.POSITIVE_INFINITY, l.xy[0])
        /**
         * Projects the query onto each segment in turn and keeps the nearest. For example, segment
         * (0,0)-(10,0) with s 0..10 and q = (4,3) gives t = 0.4, p = (4,0), d = 3 and s = 4.
         */
        for (i in 1 until l.xy.size) {
            val a = l.xy[i - 1]
            val b = l.xy[i]
            val dx = b.x - a.x
            val dy = b.y - a.y
            val q2 = dx * dx + dy * dy
            // A zero-length segment (repeated vertex) would divide by zero, so its start point is
            // used instead. t is clamped so the foot point stays within the segment.
            val t = if (q2 <= 0.0) 0.0
            else (((q.x - a.x) * dx + (q.y - a.y) * dy) / q2).coerceIn(0.0, 1.0)
            val p = XY(a.x + dx * t, a.y + dy * t)
            val d = dist(p, q)
            // Strict comparison keeps the earliest segment when two are equally close.
            if (d < mejor.d) {
                // The along-line position interpolates the cumulative lengths with the same t used
                // for the point.
                mejor = Cercano(l.s[i - 1] + (l.s[i] - l.s[i - 1]) * t, d, p)
            }
        }
        return mejor
    }

    /** Punto a los `s` metros de inicio de la línea. */
    fun punto(l: Linea, s: Double): XY {
        // Positions at or before the start snap to the first vertex.
        if (s <= 0.0) return l.xy[0]
        for (i in 1 until l.xy.size) {
            // Finds the first vertex whose cumulative length reaches s, then interpolates within
            // the segment that ends there.
            if (l.s[i] >= s) {
                // A zero-length segment cannot be interpolated, so it takes its start vertex.
                val t = if (l.s[i] - l.s[i - 1] > 0) (s - l.s[i - 1]) / (l.s[i] - l.s[i - 1]) else 0.0
                val a = l.xy[i - 1]
                val b = l.xy[i]
                return XY(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
            }
        }
        // Positions past the end of the line snap to the last vertex.
        return l.xy.last()
    }

    /** Tramo de línea entre s0 y s1, con los vértices del medio. */
    fun trozo(l: Linea, s0: Double, s1: Double): List<XY> {
        // Expects s0 ≤ s1; `armar` orders them and reverses the result for backward edges. The
        // output is the exact cut point at s0, the vertices strictly between, then the cut point
        // at s1.
        val out = mutableListOf(punto(l, s0))
        for (i in l.xy.indices) {
            if (l.s[i] > s0 && l.s[i] < s1) out.add(l.xy[i])
        }
        out.add(punto(l, s1))
        return out
    }

    /** t,u ∈[0,1] del cruce de ab con cd, o null. */
    fun cruce(a: XY, b: XY, c: XY, d: XY): Pair<Double, Double>? {
        // Segment intersection from the parametric forms a + t·r1 and c + u·r2, solved with 2D
        // cross products.
        val r1x = b.x - a.x
        val r1y = b.y - a.y
        val r2x = d.x - c.x
        val r2y = d.y - c.y
        // The cross product of the two directions. Near zero means parallel or collinear segments,
        // and those never count as crossing, even when they overlap.
        val den = r1x * r2y - r1y * r2x
        if (abs(den) < 1e-9) return null
        val qx = c.x - a.x
        val qy = c.y - a.y
        // Example: a(0,0), b(2,0), c(1,-1), d(1,1) give r1 = (2,0), r2 = (0,2), den = 4 and q =
        // (1,-1), so t = 2/4 = 0.5 and u = 2/4 = 0.5.
        val t = (qx * r2y - qy * r2x) / den
        val u = (qx * r1y - qy * r1x) / den
        // Both parameters must lie within their segments, ends included, so segments touching at
        // an endpoint also count as a crossing.
        if (t < 0 || t > 1 || u < 0 || u > 1) return null
        return Pair(t, u)
    }

    // ───────── Grafo ─────────

    /** Quién da por válida una línea: la pista (con su nivel) o el remonte. */
    sealed interface Elegido {
        /**
         * The id of the ficha's pista or lift that lists the line.
         */
        val id: String

        data class Pista(override val id: String) : Elegido
        data class Remonte(override val id: String) : Elegido
    }

    /** Asigna cada línea del mapa a la pista o al remonte en cuya lista está. */
    fun duenoDeLineas(f: EsquiRutaFicha): Map<String, Elegido> {
        val m = HashMap<String, Elegido>()
        f.pistas.forEach { p -> p.lineas.forEach { m[it] = Elegido.Pista(p.id) } }
        f.remontes.forEach { r -> r.lineas.forEach { m[it] = Elegido.Remonte(r.id) } }
        return m
    }

    /**
     * A projected map line. `s` runs parallel to `xy` and holds the cumulative length, with s[0] =
     * 0 and increasing along the drawing order.
     */
    class Linea(
        val id: String,
        val remonte: Boolean,
        val area: Boolean,
        val xy: List<XY>,
        val s: DoubleArray,
        val dueno: Elegido?,
        val color: String?,
        val tipo: String,
    ) {
        /**
         * Total length of the line, from the last cumulative value.
         */
        val largo: Double get() = s.last()
    }

    /**
     * A planned walking link from position `sa` on line `la` to `sb` on line `lb`, with straight
     * distance `d`. It becomes edges once nodes exist.
     */
    private data class Enlace(val la: Int, val sa: Double, val lb: Int, val sb: Double, val d: Double)

    /**
     * A graph node: the line it lies on, its distance `s` along that line, and its plane point.
     */
    data class Nodo(val linea: Int, val s: Double, val p: XY)

    /**
     * A directed edge. `s0`/`s1` are positions on `linea` in travel order, so s0 > s1 on the
     * backward edges of closed areas.
     */
    data class Arista(
        val a: Int, val b: Int,
        val coste: Double,       // tiempo penalizado → Dijkstra
        val segundos: Double,    // tiempo real para el texto
        val linea: Int,          // -1 = enlace a pie entre líneas
        val s0: Double, val s1: Double,
    )

    /**
     * `salen` is the outgoing edge list indexed by node. `deLinea` gives each line's node indices
     * in increasing `s`.
     */
    class Grafo(
        val pr: Proyeccion,
        val lineas: List<Linea>,
        val nodos: List<Nodo>,
        val salen: List<MutableList<Arista>>,
        val deLinea: List<List<Int>>,
    )

    /** Líneas del mapa proyectadas al plano, con su largo acumulado y su dueño. */
    fun lineasGrafo(f: EsquiRutaFicha, ls: List<LineaRuta>, pr: Proyeccion): List<Linea> {
        /**
         * Owner, colour and type are resolved once per line here, so the graph never looks them up
         * again.
         */
        val dueno = duenoDeLineas(f)
        val out = ArrayList<Linea>()
        for (l in ls) {
            // Lines with fewer than two points cannot form a segment and are dropped, which keeps
            // the two-point rule `cercano` relies on.
            if (l.puntos.size < 2) continue
            val puntos = l.puntos.map { pr.xy(it.first, it.second) }
            val s = DoubleArray(puntos.size)
            // Each entry adds the segment length to the one before, giving the distance along the
            // line.
            for (i in 1 until puntos.size) s[i] = s[i - 1] + dist(puntos[i - 1], puntos[i])
            // Lines of 1 m or less are dropped as well.
            if (s.last() <= 1.0) continue
            val d = dueno[l.id]
            out.add(Linea(
                id = l.id,
                remonte = l.remonte,
                area = !l.remonte && dist(puntos.first(), puntos.last()) < 3.0,
                xy = puntos,
                s = s,
                dueno = d,
                color = (d as? Elegido.Pista)?.let { f.pista(it.id)?.color },
                tipo = (d as? Elegido.Remonte)?.let { f.remonte(it.id)?.tipo } ?: "remonte",
            ))
        }
        return out
    }

    /**
     * Builds the whole routing graph for one level. `corte` optionally names a line and position
     * that must get its own node, which is how a GPS start on a run is placed.
     */
    fun grafo(
        f: EsquiRutaFicha, ls: List<LineaRuta>,
        nivel: Nivel, corte: Pair<String, Double>? = null,
    ): Grafo {
        val norte: Double; val oeste: Double; val sur: Double; val este: Double
        val bb = f.bbox
        // The bbox is read as north, west, south, east. Any other size falls back to a fixed
        // centre.
        if (bb.size == 4) { norte = bb[0]; oeste = bb[1]; sur = bb[2]; este = bb[3] }
        else { norte = 37.07; oeste = -3.39; sur = 37.07; este = -3.39 }
        // The projection is centred on the bbox midpoint, so distances near the resort stay small.
        val pr = Proyeccion((norte + sur) / 2, (oeste + este) / 2)
        val lineas = lineasGrafo(f, ls, pr)

        // 1. Cruces de pistas y enlaces entre líneas → puntos de giro
        val cortes = lineas.map { mutableListOf(0.0, it.largo) }
        val enlaces = ArrayList<Enlace>()

        // marcos para no comparar pares lejanos
        val marco = lineas.map { l ->
            var x0 = Double.POSITIVE_INFINITY; var y0 = x0; var x1 = Double.NEGATIVE_INFINITY; var y1 = x1
            for (p in l.xy) { x0 = min(x0, p.x); y0 = min(y0, p.y); x1 = max(x1, p.x); y1 = max(y1, p.y) }
            doubleArrayOf(x0 - ENLACE_M, y0 - ENLACE_M, x1 + ENLACE_M, y1 + ENLACE_M)
        }
        fun dentro(p: XY, m: DoubleArray) = p.x in m[0]..m[2] && p.y in m[1]..m[3]
        fun solapan(a: DoubleArray, b: DoubleArray) =
            a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3]

        // Ordered pairs: each line's two ends are tested against every other line, so both
        // directions of a pair get checked.
        for (ia in lineas.indices) {
            val a = lineas[ia]
            for (ib in lineas.indices) {
                if (ib == ia) continue
                val b = lineas[ib]
                val tope = if (a.remonte || b.remonte) ESTACION_M else ENLACE_M
                // The pair's box is already padded by `ENLACE_M`. With a lift involved it grows by
                // `ESTACION_M` more, so no lift end within range is missed.
                val mb = if (tope > ENLACE_M) doubleArrayOf(marco[ib][0] - tope, marco[ib][1] - tope, marco[ib][2] + tope, marco[ib][3] + tope)
                else marco[ib]
                // Only the two endpoints of line a are tested, each with its own position (0 or
                // the full length).
                for (e in listOf(0.0 to a.xy.first(), a.largo to a.xy.last())) {
                    val p = e.second
                    if (!dentro(p, mb)) continue
                    // A lift can be joined only at its bottom or top, so no cut is added to it and
                    // the link goes to the matching end.
                    if (b.remonte) {
                        val d0 = dist(p, b.xy.first())
                        if (d0 < tope) enlaces.add(Enlace(ia, e.first, ib, 0.0, d0))
                        val d1 = dist(p, b.xy.last())
                        if (d1 < tope) enlaces.add(Enlace(ia, e.first, ib, b.largo, d1))
                    } else {
                        // For a run, the nearest point on it gets a new cut, so the link lands on
                        // a node there. This also joins lift ends to the run beside them, within
                        // 100 m.
                        val c = cercano(b, p)
                        if (c.d < tope) { cortes[ib].add(c.s); enlaces.add(Enlace(ia, e.first, ib, c.s, c.d)) }
                    }
                }
            }
        }
        // Crossings are sought only between runs, and each unordered pair is checked once (ib >
        // ia) when their padded boxes overlap.
        for (ia in lineas.indices) {
            val a = lineas[ia]
            if (a.remonte) continue
            for (ib in ia + 1 until lineas.size) {
                val b = lineas[ib]
                if (b.remonte || !solapan(marco[ia], marco[ib])) continue
                // Every segment of a is tested against every segment of b, so all crossings of the
                // pair are found.
                for (i in 1 until a.xy.size) for (j in 1 until b.xy.size) {
                    val c = cruce(a.xy[i - 1], a.xy[i], b.xy[j - 1], b.xy[j]) ?: continue
                    val sa = a.s[i - 1] + (a.s[i] - a.s[i - 1]) * c.first
                    val sb = b.s[j - 1] + (b.s[j] - b.s[j - 1]) * c.second
                    // A crossing cuts both runs and adds a zero-length link, so switching runs
                    // there costs nothing.
                    cortes[ia].add(sa); cortes[ib].add(sb)
                    enlaces.add(Enlace(ia, sa, ib, sb, 0.0))
                }
            }
        }
        // The extra cut places a node at the skier's position; a line id not in the graph is
        // ignored.
        if (corte != null) {
            val ci = lineas.indexOfFirst { it.id == corte.first }
            if (ci >= 0) cortes[ci].add(corte.second)
        }

        // 2. Nodos
        val nodos = ArrayList<Nodo>()
        val deLinea = ArrayList<List<Int>>()
        for (li in lineas.indices) {
            val l = lineas[li]
            // Lifts keep nodes only at their ends. Run cuts are sorted and folded, and any cut
            // within 2 m of the last kept one is dropped. Example: cuts [0, 1.5, 40, 41, 100] keep
            // [0, 40, 100].
            val pos = (if (l.remonte) listOf(0.0, l.largo) else cortes[li].sorted())
                .fold(ArrayList<Double>()) { acc, p ->
                    if (acc.isEmpty() || !(p - acc.last() < 2.0)) acc.add(p.coerceIn(0.0, l.largo))
                    acc
                }
            // If the end cut fell within 2 m of the previous node and was dropped, that node is
            // moved to the end. Otherwise the end is added. Either way the last node sits at the
            // full length.
            if (pos.last() < l.largo) {
                if (l.largo - pos.last() < 2.0) pos[pos.size - 1] = l.largo else pos.add(l.largo)
            }
            val idx = ArrayList<Int>()
            // Node indices are handed out line by line, so each `deLinea` list is ascending in
            // both index and `s`.
            for (s in pos) { idx.add(nodos.size); nodos.add(Nodo(linea = li, s = s, p = punto(l, s))) }
            deLinea.add(idx)
        }

        // 3. Aristas
        val salen = List(nodos.size) { mutableListOf<Arista>() }
        for (li in lineas.indices) {
            val l = lineas[li]
            val orden = deLinea[li]
            // A lift gets a single edge from its first node to its last, in drawing order. It has
            // no level penalty, so `coste` equals `segundos`. Example: a 1000 m telecabina takes
            // 200 s plus 60 s of boarding, so 260 s.
            if (l.remonte) {
                val t = l.largo / velocidadRemonte(l.tipo)
                salen[orden.first()].add(Arista(orden.first(), orden.last(), t + embarque(l.tipo), t + embarque(l.tipo), li, 0.0, l.largo))
                continue
            }
            // The line holding the GPS cut is usable at any level, with factor 1.0, so the skier
            // can always leave it. Any other run closed by the level gets no edges, though walking
            // links can still reach its nodes.
            val pen = if (corte != null && l.id == corte.first) 1.0 else penalizacion(l.color, nivel) ?: continue
            val v = velocidadPista(l.color)
            // Edges join consecutive nodes in drawing order only. Example: 90 m of blue at 4.5 m/s
            // is 20 s, costing 20 s at factor 1.0.
            for (k in 1 until orden.size) {
                val a0 = orden[k - 1]; val a1 = orden[k]
                val s0 = nodos[a0].s; val s1 = nodos[a1].s
                val t = (s1 - s0) / v
                salen[a0].add(Arista(a0, a1, t * pen, t, li, s0, s1))
                // Closed areas can be crossed either way, so they also get the reverse edge.
                if (l.area) salen[a1].add(Arista(a1, a0, t * pen, t, li, s1, s0))
            }
        }

        // Nodo de la línea más cercano a una posición
        fun nodoEn(linea: Int, pos: Double): Int {
            var mejor = deLinea[linea][0]
            var best = Double.POSITIVE_INFINITY
            for (n in deLinea[linea]) {
                val d = abs(nodos[n].s - pos)
                if (d < best) { best = d; mejor = n }
            }
            return mejor
        }
        // Every link becomes a pair of opposite edges timed at walking pace. Crossing links have d
        // = 0 and so cost nothing.
        for (e in enlaces) {
            val a = nodoEn(e.la, e.sa)
            val b = nodoEn(e.lb, e.sb)
            // Both ends can resolve to one node, for instance when two cuts merged; a self-loop
            // would add nothing.
            if (a == b) continue
            val t = e.d / VELOCIDAD_PIE
            salen[a].add(Arista(a, b, t, t, -1, 0.0, 0.0))
            salen[b].add(Arista(b, a, t, t, -1, 0.0, 0.0))
        }
        return Grafo(pr, lineas, nodos, salen, deLinea)
    }

    // ───────── Dijkstra (binario, sin dependencias) ─────────

    private class Monticulo {
        private val c = ArrayList<Double>(); private val n = ArrayList<Int>()
        fun vacio(): Boolean = c.isEmpty()
        fun meter(coste: Double, nodo: Int) {
            c.add(coste); n.add(nodo); var i = c.size - 1
            // Sift-up: swap with the parent while the parent costs more.
            while (i > 0) { val p = (i - 1) / 2; if (c[p] <= c[i]) break; cambiar(p, i); i = p }
        }
        fun sacar(): Pair<Double, Int>? {
            if (c.isEmpty()) return null
            val top = Pair(c[0], n[0])
            // The last entry is removed and moved to the root, then sifted down. With one entry
            // the heap simply empties.
            val ultimoC = c.removeAt(c.size - 1); val ultimoN = n.removeAt(n.size - 1)
            if (c.isNotEmpty()) {
                c[0] = ultimoC; n[0] = ultimoN; var i = 0
                while (true) {
                    val l = 2 * i + 1; val r = 2 * i + 2
                    var m = i
                    // Sift-down: swap with the cheaper child until neither child is cheaper.
                    if (l < c.size && c[l] < c[m]) m = l
                    if (r < c.size && c[r] < c[m]) m = r
                    if (m == i) break; cambiar(i, m); i = m
                }
            }
            return top
        }
        private fun cambiar(i: Int, j: Int) {
            val t = c[i]; c[i] = c[j]; c[j] = t
            val u = n[i]; n[i] = n[j]; n[j] = u
        }
    }

    /** Camino más barato. `salida`: nodo → coste inicial (s); `llegada`: nodos de destino. */
    fun camino(g: Grafo, salida: Map<Int, Double>, llegada: Set<Int>): Pair<Int, List<Arista>>? {
        val dist = DoubleArray(g.nodos.size) { Double.POSITIVE_INFINITY }
        val prev = arrayOfNulls<Arista>(g.nodos.size)
        val m = Monticulo()
        // Each start node is seeded with its own cost; a duplicate with a higher cost is ignored.
        for ((a, coste) in salida.entries.sortedBy { it.value }) if (coste < dist[a]) { dist[a] = coste; m.meter(coste, a) }
        var llego = -1
        while (true) {
            val (d, u) = m.sacar() ?: break
            // A stale heap entry, whose node has since been reached more cheaply, is skipped.
            if (d > dist[u]) continue
            // The first target popped is the cheapest one reachable, so the search ends there.
            if (u in llegada) { llego = u; break }
            for (e in g.salen[u]) {
                val nd = d + e.coste
                // Relaxation stores the edge used, so the path can be rebuilt backwards.
                if (nd < dist[e.b]) { dist[e.b] = nd; prev[e.b] = e; m.meter(nd, e.b) }
            }
        }
        if (llego < 0) return null
        val aristas = ArrayList<Arista>()
        var u = llego
        // Follows the stored edges back until a node that has none, which is a start node. When
        // the target is itself a start node, the edge list is empty.
        while (true) { val e = prev[u] ?: break; aristas.add(e); u = e.a }
        return Pair(llego, aristas.reversed())
    }

    // ───────── Ruta ─────────

    /** Dónde empieza la ruta. */
    sealed interface Origen {
        /** Arriba de los telecabinas, en Borreguiles. */
        data object Borreguiles : Origen
        /** Base de la telecabina Al-Ándalus. */
        data object Pradollano : Origen
        /** Desde la posición GPS. */
        data class Posicion(val lat: Double, val lon: Double) : Origen
    }

    /**
     * One instruction of the route. `desnivel` is positive for lifts and negative for runs, and
     * `puntos` are (lat, lon) pairs for drawing.
     */
    data class Paso(
        val id: Int,
        val remonte: Boolean,
        val elegido: Elegido,
        val texto: String,
        val detalle: String,
        val hex: String,
        val segundos: Double,
        val metros: Double,
        val desnivel: Double,
        val puntos: List<Pair<Double, Double>>,
    )

    /**
     * `subida` and `bajada` are both positive metres; `metros` is the horizontal length of all
     * steps.
     */
    data class Ruta(
        val salida: String,
        val pasos: List<Paso>,
        val llegada: String,
        val segundos: Double,
        val subida: Double,
        val bajada: Double,
        val metros: Double,
        val nivel: Nivel,
        /** s,o,n,e en lat/lon. */
        val caja: List<Double>,
    ) {
        /**
         * Total time, then the climb and the descent only when each is at least 1 m, joined by
         * middle dots. Example: 600 s with 350 m up and no descent gives the time "10 min"
         * followed by the climb.
         */
        fun resumen(en: Boolean, millas: Boolean): String {
            val partes = mutableListOf(EsquiRutaLogica.minutos(segundos))
            if (subida >= 1) partes.add(if (en) "up ${EsquiPlano3DFichaLogica.altura(subida, millas, en)}" else "sube ${EsquiPlano3DFichaLogica.altura(subida, millas, en)}")
            if (bajada >= 1) partes.add(if (en) "down ${EsquiPlano3DFichaLogica.altura(bajada, millas, en)}" else "baja ${EsquiPlano3DFichaLogica.altura(bajada, millas, en)}")
            return partes.joinToString(" \u00b7 ")
        }
    }

    /**
     * Outcome of a route search. Only `Hay` carries a route; the others carry a message, a
     * distance or a suggested level.
     */
    sealed interface Resultado {
        data class Hay(val ruta: Ruta) : Resultado
        data class SinDatos(val texto: String) : Resultado
        data class Lejos(val metros: Double) : Resultado
        data class YaEstas(val texto: String) : Resultado
        /** Sin camino con este nivel; [con] es el primer nivel siguiente con el que sí lo hay (o nada). */
        data class SinRuta(val con: Nivel?) : Resultado
    }

    /**
     * Ruta desde [desde] hasta [a]. Si no hay camino con el nivel elegido,
     * prueba los niveles siguientes y dice con cuál habría.
     */
    fun ruta(
        f: EsquiRutaFicha, ls: List<LineaRuta>,
        desde: Origen, a: Destino,
        nivel: Nivel, en: Boolean = false, millas: Boolean = false,
    ): Resultado {
        // Any result other than "no route at this level" is returned unchanged, including missing
        // data or "already there".
        val r = rutaCon(f, ls, desde, a, nivel, en, millas)
        if (r !is Resultado.SinRuta) return r
        // Each looser level rebuilds the graph and searches again. Only the first level that gives
        // a route is reported, not the route itself. Example: FACIL and ROJAS fail and TODAS
        // works, giving SinRuta(TODAS).
        var sig = nivel.siguiente
        while (sig != null) {
            if (rutaCon(f, ls, desde, a, sig, en, millas) is Resultado.Hay) return Resultado.SinRuta(sig)
            sig = sig.siguiente
        }
        return Resultado.SinRuta(null)
    }

    /**
     * One search at a fixed level. The steps are: check for data, place a GPS start, build the
     * graph, pick start and target nodes, run Dijkstra and assemble the steps.
     */
    fun rutaCon(
        f: EsquiRutaFicha, ls: List<LineaRuta>,
        desde: Origen, a: Destino,
        nivel: Nivel, en: Boolean = false, millas: Boolean = false,
    ): Resultado {
        if (ls.isEmpty()) return Resultado.SinDatos(
            if (en) "The piste map isn't on your phone. Open it once with signal." else "No tengo el mapa de las pistas en el m\u00f3vil. \u00c1brelo una vez con cobertura.")

        // Set when a GPS start lies on a run: that run's id and the position along it.
        var corte: Pair<String, Double>? = null
        // Set when a GPS start lies on a lift: its id and whether the skier is still near the
        // bottom.
        var enCima: Pair<String, Boolean>? = null

        if (desde is Origen.Posicion) {
            // The nearest line is sought over every line. TODAS only ensures the level cannot
            // matter, since `grafo` keeps all lines whatever the level.
            val grafoTodas = grafo(f, ls, Nivel.TODAS)
            val xy = grafoTodas.pr.xy(desde.lat, desde.lon)
            val mejor = grafoTodas.lineas.indices.map { i -> i to cercano(grafoTodas.lineas[i], xy) }.minByOrNull { it.second.d }
                ?: return Resultado.SinDatos(if (en) "The piste map isn't on your phone." else "No tengo el mapa de las pistas en el m\u00f3vil.")
            // Beyond 150 m from any line, no route is tried and the gap is reported instead.
            if (mejor.second.d > POSICION_M) return Resultado.Lejos(mejor.second.d)
            val l = grafoTodas.lineas[mejor.first]
            // "Near the bottom" means within the first 40 m of the lift line.
            if (!l.remonte) corte = Pair(l.id, mejor.second.s)
            else enCima = Pair(l.id, mejor.second.s < 40.0)
        }

        // Rebuilt with the real level, and with the GPS cut so a node exists at the skier's
        // position.
        val g = grafo(f, ls, nivel, corte)
        val llegada = llegadas(g, f, a)
        if (llegada.isEmpty()) return Resultado.SinDatos(
            if (en) "It isn't drawn on the map yet: I can't take you there." else "A\u00fan no est\u00e1 dibujada en el mapa: no s\u00e9 llevarte hasta ah\u00ed.")

        val salida = mutableMapOf<Int, Double>()
        // Lines are rebuilt from the same inputs in the same order, so looking ids up again finds
        // the line matched earlier.
        val ci = corte?.let { c -> g.lineas.indexOfFirst { it.id == c.first } } ?: -1
        val ti = enCima?.let { c -> g.lineas.indexOfFirst { it.id == c.first } } ?: -1
        var cima: Paso? = null
        when {
            // The start is the node closest to the GPS position along the run, at no cost.
            corte != null && ci >= 0 -> {
                var best = g.deLinea[ci][0]
                for (n in g.deLinea[ci]) if (abs(g.nodos[n].s - corte.second) < abs(g.nodos[best].s - corte.second)) best = n
                salida[best] = 0.0
            }
            enCima != null && ti >= 0 -> {
                val orden = g.deLinea[ti]
                // Near the bottom, the skier starts at the lift's first node and rides it
                // normally, boarding time included.
                if (enCima.second) salida[orden.first()] = 0.0
                else {
                    // Higher up, the start is the lift's top node, and a zero-time first step
                    // tells the skier to stay on the lift.
                    salida[orden.last()] = 0.0
                    val dueno = g.lineas[ti].dueno
                    val r = (dueno as? Elegido.Remonte)?.let { f.remonte(it.id) }
                    if (dueno != null && r != null) {
                        val texto = if (en) "Stay on ${conArticulo(r, true)} to the top." else "Sigue en ${conArticulo(r, false)} hasta arriba."
                        cima = Paso(0, true, dueno, texto, r.tipoNombre ?: if (en) "Lift" else "Remonte", HEX_REMONTE, 0.0, 0.0, 0.0, emptyList())
                    }
                }
            }
            else -> {
                // Every node within the radius of any origin point becomes a start, costing its
                // walk. Example: a node 48 m away starts at 60 s. The cheapest walk wins when
                // several origin points reach a node.
                val lim = if (desde == Origen.Pradollano) PRADOLLANO_M else BORREGUILES_M
                for ((latO, lonO) in puntosOrigen(f, desde)) {
                    val pt = g.pr.xy(latO, lonO)
                    for (n in g.nodos.indices) {
                        val d = dist(g.nodos[n].p, pt)
                        if (d < lim && d / VELOCIDAD_PIE < (salida[n] ?: Double.POSITIVE_INFINITY)) salida[n] = d / VELOCIDAD_PIE
                    }
                }
            }
        }
        // An empty start set means no node was close enough, or no origin point exists in the
        // ficha.
        if (salida.isEmpty()) return Resultado.SinDatos(if (en) "I can't find that starting point on the map." else "No encuentro ese punto de salida en el mapa.")
        // If a start node is already a target, no route is needed. This is skipped when riding a
        // lift up, since the route then opens with the stay-on-lift step.
        if (cima == null) for (n in salida.keys) if (n in llegada) return Resultado.YaEstas(
            if (en) "You're already at ${nombreDestino(f, a, true)}." else "Ya est\u00e1s en ${nombreDestino(f, a, false)}.")

        // No path gives SinRuta(null), which lets `ruta` try looser levels.
        val res = camino(g, salida, llegada) ?: return Resultado.SinRuta(null)
        val (llego, aristas) = res
        val salidaTxt = if (desde is Origen.Posicion) textoOrigen(desde, f, corte, g, en) else textoOrigen(desde, en)
        return Resultado.Hay(armar(g, f, aristas, llego, salidaTxt, cima, a, nivel, en, millas))
    }

    /**
     * Fixed departure label for each kind of origin.
     */
    fun textoOrigen(o: Origen, en: Boolean): String = when (o) {
        Origen.Borreguiles -> if (en) "From Borreguiles (gondola top station)" else "Desde Borreguiles (llegada de los telecabinas)"
        Origen.Pradollano -> if (en) "From Pradollano (Al-\u00c1ndalus gondola)" else "Desde Pradollano (telecabina Al-\u00c1ndalus)"
        is Origen.Posicion -> if (en) "From my position" else "Desde mi posici\u00f3n"
    }

    /** Las coordenadas donde empieza la ruta. */
    fun puntosOrigen(f: EsquiRutaFicha, o: Origen): List<Pair<Double, Double>> = when (o) {
        // Borreguiles means the top of every telecabina; lifts without a top point are skipped.
        // Pairs are used as (lat, lon) by `rutaCon`.
        Origen.Borreguiles -> f.remontes.filter { it.tipo == "telecabina" }.mapNotNull { it.cima?.let { c -> Pair(c[0], c[1]) } }
        // La base de la Al-Ándalus si está; si no, la de todas las telecabinas.
        Origen.Pradollano -> f.remontes.filter { it.tipo == "telecabina" }
            .let { tb -> val a = tb.filter { EsquiPlano3DFichaLogica.normalizar(it.nombre).contains("andalus") }; if (a.isNotEmpty()) a else tb }
            .mapNotNull { it.base?.let { b -> Pair(b[0], b[1]) } }
        is Origen.Posicion -> listOf(Pair(o.lat, o.lon))
    }

    /**
     * For a GPS start on a run, the label names that run. It falls back to a generic label when
     * there is no cut, the line has no pista owner, or the pista is missing from the ficha.
     */
    fun textoOrigen(o: Origen, f: EsquiRutaFicha, corte: Pair<String, Double>?, g: Grafo, en: Boolean): String {
        if (o !is Origen.Posicion) return textoOrigen(o, en)
        val d = corte?.let { c -> g.lineas.firstOrNull { it.id == c.first } }?.dueno as? Elegido.Pista
        val p = d?.let { f.pista(it.id) }
        if (p == null) return if (en) "From your position" else "Desde tu posici\u00f3n"
        val pista = if (en) conArticulo(p, true) else conArticulo(p, false)
        return if (en) "From your position, on $pista" else "Desde tu posici\u00f3n, en $pista"
    }

    /**
     * Unnamed runs, and runs whose normalized name starts with "enlace", are called a link rather
     * than named.
     */
    fun conArticulo(p: EsquiRutaFicha.Pista, en: Boolean): String =
        if (p.nombre == "Pista sin nombre" || p.nombre == "Unnamed run" || EsquiPlano3DFichaLogica.normalizar(p.nombre).startsWith("enlace"))
            if (en) "the link track" else "el enlace"
        else if (en) "the ${p.nombre} run" else "la pista ${p.nombre}"

    /**
     * English only prefixes "the". In Spanish a leading type word from the list is lowercased, and
     * "la" or "el" is chosen from the result. Example: "Telesilla X" → "el telesilla X" and "Cinta
     * X" → "la cinta X".
     */
    fun conArticulo(r: EsquiRutaFicha.Remonte, en: Boolean): String {
        if (en) return "the ${r.nombre}"
        var n = r.nombre
        val tipo = n.split(' ').firstOrNull()
            ?.takeIf { it in listOf("Telesilla", "Telecabina", "Telesqu\u00ed", "Telef\u00e9rico", "Alfombra", "Doble", "Cinta") }
        if (tipo != null) n = tipo.lowercase() + n.drop(tipo.length)
        // Alfombras y cintas van con "la".
        return (if (n.startsWith("alfombra") || n.startsWith("cinta") || n.startsWith("doble alfombra")) "la " else "el ") + n
    }

    /**
     * When the destination is missing from the ficha, a generic noun with its article stands in.
     */
    fun nombreDestino(f: EsquiRutaFicha, d: Destino, en: Boolean): String = when (d) {
        is Destino.Pista -> f.pista(d.id)?.let { conArticulo(it, en) } ?: if (en) "the run" else "la pista"
        is Destino.Remonte -> f.remonte(d.id)?.let { conArticulo(it, en) } ?: if (en) "the lift" else "el remonte"
        is Destino.Zona -> conArticuloZona(f.zona(d.id)?.nombre ?: if (en) "area" else "zona", en)
    }

    /**
     * The Spanish article is "la" only for names starting with "Pista" or "Zona", case-sensitive;
     * any other name gets "el".
     */
    fun conArticuloZona(nombre: String, en: Boolean): String =
        if (en) "the $nombre" else "${if (nombre.startsWith("Pista") || nombre.startsWith("Zona")) "la" else "el"} $nombre"

    /** Antepone la preposición "a" en castellano ("el X" → "al X"). */
    fun a(s: String, en: Boolean): String {
        if (en) return s
        val base = if (s.startsWith("el ")) s.drop(3) else s
        return (if (s.startsWith("el ")) "al " else "a ") + base
    }

    /**
     * Turns a destination into target nodes. A run counts as reached near its top, a lift at its
     * bottom, and a zone at the start of its runs, or around its point as a last resort.
     */
    fun llegadas(g: Grafo, f: EsquiRutaFicha, d: Destino): Set<Int> {
        val pistas = HashSet<String>(); val remontes = HashSet<String>(); var punto: List<Double>? = null
        when (d) {
            is Destino.Pista -> pistas.add(d.id)
            is Destino.Remonte -> remontes.add(d.id)
            is Destino.Zona -> {
                val z = f.zona(d.id)
                if (z != null) {
                    pistas.addAll(z.pistas)
                    // A zone's lifts count only when the zone lists no runs.
                    if (z.pistas.isEmpty()) remontes.addAll(z.remontes)
                    punto = z.punto
                }
            }
        }
        val out = LinkedHashSet<Int>()
        // For zones with runs, entry lines are those that no other zone line flows into. A line
        // flows in when its end lies within 35 m of the entry's start, or the entry's start lies
        // beside it past its first metre.
        if (d is Destino.Zona && pistas.isNotEmpty()) {
            val acceso = g.lineas.indices.filter { val dd = g.lineas[it].dueno; dd is Elegido.Pista && dd.id in pistas }
            for (li in acceso) {
                val l = g.lineas[li]
                // Una línea a la que desemboca otra de la zona no es la entrada.
                val desemboca = acceso.any { b -> b != li && (dist(g.lineas[b].xy.last(), l.xy.first()) < ENLACE_M || cercano(g.lineas[b], l.xy.first()).let { c -> c.d < ENLACE_M && c.s > 1.0 }) }
                if (desemboca) continue
                // Targets are the nodes in the first stretch of each entry line, capped at 150 m
                // or a quarter of its length. Example: a 400 m line gives nodes with s ≤ 100.
                val tope = min(POSICION_M, l.largo * 0.25)
                for (n in g.deLinea[li]) if (g.nodos[n].s <= tope) out.add(n)
            }
            // Only when no entry node is found do zones fall back to the general rule below.
            if (out.isNotEmpty()) return out
        }
        for (li in g.lineas.indices) {
            val lin = g.lineas[li]; val de = lin.dueno ?: continue; val orden = g.deLinea[li]
            when {
                de is Elegido.Pista && de.id in pistas -> {
                    val largo = g.lineas[li].largo
                    // A run counts as reached at any node except its last, provided enough of it
                    // remains: half its length, capped at 800 m. Example: a 1000 m line targets s
                    // ≤ 500 and a 2000 m line targets s ≤ 1200.
                    for (n in orden.dropLast(1)) if (largo - g.nodos[n].s >= min(largo * 0.5, 800.0)) out.add(n)
                    // For a closed area the end node is a target too.
                    if (g.lineas[li].area) out.add(orden.last())
                }
                de is Elegido.Remonte && de.id in remontes -> out.add(orden.first())
            }
        }
        val pu = punto
        // Last resort for zones: every node within 150 m of the zone's point.
        if (out.isEmpty() && pu != null && pu.size == 2) { val pt = g.pr.xy(pu[0], pu[1]); for (n in g.nodos.indices) if (dist(g.nodos[n].p, pt) < POSICION_M) out.add(n) }
        return out
    }

    // ───────── Armar la ruta ─────────

    private class Trozo(
        val dueno: Elegido,
        val remonte: Boolean,
        val xy: MutableList<XY>,
        var metros: Double,
        var segundos: Double,
    )

    /**
     * Turns Dijkstra's edges into steps. Edges first merge by owner, then short connecting pieces
     * are absorbed into their neighbours, and each remaining piece becomes a lift or run
     * instruction.
     */
    fun armar(
        g: Grafo, f: EsquiRutaFicha, aristas: List<Arista>, nodoLlegada: Int,
        salida: String, inicial: Paso?, destino: Destino, nivel: Nivel, en: Boolean, millas: Boolean,
    ): Ruta {
        val trozos = ArrayList<Trozo>()
        for (e in aristas) {
            // Walking links produce no step, and their seconds enter neither a step nor the route
            // total.
            if (e.linea < 0) continue
            val l = g.lineas[e.linea]
            // Lines with no owner get their own per-line owner, so the edges along one such line
            // still merge into a single piece.
            val dueno = l.dueno ?: Elegido.Pista("osm:${l.id}")
            // `trozo` needs ascending positions; geometry taken from a backward area edge is
            // reversed to match the travel direction.
            val xy = trozo(l, min(e.s0, e.s1), max(e.s0, e.s1)).toMutableList()
            if (e.s0 > e.s1) xy.reverse()
            val m = abs(e.s1 - e.s0)
            val ult = trozos.lastOrNull()
            // Consecutive edges with the same owner form one piece, even across different lines of
            // that owner.
            if (ult != null && ult.dueno == dueno) { ult.xy.addAll(xy); ult.metros += m; ult.segundos += e.segundos }
            else trozos.add(Trozo(dueno, l.remonte, xy, m, e.segundos))
        }
        val fundidos = ArrayList<Trozo>()
        for ((i, t) in trozos.withIndex()) {
            val ult = fundidos.lastOrNull()
            when {
                // Run pieces under 60 m in a route of several pieces become no step. Their points
                // and seconds go to the previous kept piece, or if there is none, to the front of
                // the next one. Their metres are not added.
                !t.remonte && t.metros < 60 && trozos.size > 1 -> {
                    if (ult != null) { ult.xy.addAll(t.xy); ult.segundos += t.segundos }
                    else if (i + 1 < trozos.size) { trozos[i + 1].xy.addAll(0, t.xy); trozos[i + 1].segundos += t.segundos }
                }
                // After a short piece is absorbed, pieces with the same owner on either side
                // merge. Example: run A, 20 m link, run A becomes one A.
                ult != null && ult.dueno == t.dueno -> { ult.xy.addAll(t.xy); ult.metros += t.metros; ult.segundos += t.segundos }
                else -> fundidos.add(t)
            }
        }

        val pasos = ArrayList<Paso>()
        /**
         * The stay-on-lift step, when present, comes first with id 0.
         */
        inicial?.let { pasos.add(it) }
        var km = 0.0; var subida = 0.0; var bajada = 0.0; var segundos = 0.0; var prev: Trozo? = null
        for (t in fundidos) {
            // The turn is judged from the geometry of the previous piece to this one; the first
            // piece has none.
            val giro = if (prev != null) textoGiro(prev.xy, t.xy) else ""
            pasos.add(when (val dueno = t.dueno) {
                is Elegido.Remonte -> {
                    val r = f.remonte(dueno.id)
                    val nombre = r?.let { conArticulo(it, en) } ?: if (en) "the lift" else "el remonte"
                    // The ride time shown leaves out boarding, which is still counted in the
                    // step's seconds.
                    val mn = max(0.0, t.segundos - embarque(r?.tipo ?: "remonte"))
                    val sube = r?.desnivelM ?: 0.0
                    val texto = conGiro(giro, if (en) "take $nombre (${minutos(mn)} up)." else "coge $nombre (sube ${minutos(mn)}).",
                        prev?.remonte == true, en)
                    val lineas = mutableListOf(r?.tipoNombre ?: if (en) "Lift" else "Remonte")
                    if (sube > 0) lineas.add("+" + EsquiPlano3DFichaLogica.altura(sube, millas, en))
                    lineas.add(EsquiPlano3DFichaLogica.distancia(t.metros, millas, en))
                    subida += sube; km += t.metros
                    // Step ids are the count of steps so far, so they run in order from the first
                    // step.
                    Paso(pasos.size, true, dueno, texto, lineas.joinToString(" \u00b7 "), HEX_REMONTE, t.segundos, t.metros, sube, puntos(g, t.xy))
                }
                is Elegido.Pista -> {
                    val l = f.pista(dueno.id)
                    // The run's full drawn length sums all its graph lines, so `parte` is the
                    // share of the run covered, capped at 1.
                    val completo = if (l != null) largoEnMapa(g, l) else t.metros
                    val parte = if (completo > 0) (t.metros / completo).coerceAtMost(1.0) else 1.0
                    // The descent is the run's drop scaled by the share covered. Example: a 1000 m
                    // run with a 300 m drop, covered for 250 m, gives 0.25 and 75 m.
                    val bajon = (l?.desnivelM ?: 0.0) * parte
                    val txtLargo = EsquiPlano3DFichaLogica.distancia(t.metros, millas, en)
                    val nombre = l?.let { conArticulo(it, en) } ?: if (en) "the run" else "la pista"
                    // Covering under 60% of the run is phrased as skiing part of it.
                    val verbo = if (en) (if (parte < 0.6) "ski part of " else "ski down ") else (if (parte < 0.6) "baja un tramo de " else "baja por ")
                    val bajando = verbo + nombre
                    // After a lift the text opens with "at the top". The first step is just
                    // capitalized. "Sigue" carries on, an unclear angle joins the run, and a clear
                    // left or right names the turn.
                    val texto = when {
                        prev?.remonte == true -> conGiro(giro, "$bajando.", true, en)
                        prev == null -> mayuscula(bajando) + "."
                        giro == "sigue" -> (if (en) "Carry on along " else "Sigue por ") + nombre + "."
                        giro.isEmpty() -> (if (en) "Join " else "Enlaza con ") + nombre + "."
                        else -> (if (en) "${giroIngles(giro)}, take " else "$giro, coge ") + nombre + "."
                    }
                    val lineas = mutableListOf<String>()
                    l?.colorNombre?.let { lineas.add(it) }
                    lineas.add(txtLargo); lineas.add(minutos(t.segundos))
                    if (bajon >= 1) lineas.add("\u2212" + EsquiPlano3DFichaLogica.altura(bajon, millas, en))
                    bajada += bajon; km += t.metros
                    // The step uses the run's own colour, or a grey fallback; its height change is
                    // stored as negative.
                    Paso(pasos.size, false, dueno, texto, lineas.joinToString(" \u00b7 "), l?.hex ?: "#8A8F98", t.segundos, t.metros, -bajon, puntos(g, t.xy))
                }
            })
            // The route total adds only the pieces' seconds, so a zero-time stay-on-lift step adds
            // nothing.
            segundos += t.segundos
            prev = t
        }
        return Ruta(salida, pasos, textoLlegada(g, f, destino, nodoLlegada, en), segundos, subida, bajada, km, nivel, caja(pasos))
    }

    /**
     * Converts plane points back to (lat, lon) with the graph's own projection.
     */
    private fun puntos(g: Grafo, xy: List<XY>) = xy.map { g.pr.latLon(it) }

    fun textoLlegada(g: Grafo, f: EsquiRutaFicha, d: Destino, nodo: Int, en: Boolean): String {
        val txt = if (en) "You reach ${nombreDestino(f, d, true)}" else "Llegas ${a(nombreDestino(f, d, false), false)}"
        // Only zones add which run or lift was reached. An arrival node out of range gives the
        // plain sentence.
        if (d !is Destino.Zona || nodo < 0 || nodo >= g.nodos.size) return "$txt."
        val de = g.lineas[g.nodos[nodo].linea].dueno
        return when (de) {
            is Elegido.Pista -> f.pista(de.id)?.let { "$txt (${it.nombre})." } ?: "$txt."
            is Elegido.Remonte -> f.remonte(de.id)?.let { if (en) "$txt, next to ${conArticulo(it, true)}." else "$txt, junto ${a(conArticulo(it, false), false)}." } ?: "$txt."
            else -> "$txt."
        }
    }

    /**
     * Only lines that survived `lineasGrafo` count. A run with none gives 0, and `armar` then
     * treats the piece as the whole run.
     */
    fun largoEnMapa(g: Grafo, p: EsquiRutaFicha.Pista): Double =
        g.lineas.filter { it.id in p.lineas }.sumOf { it.largo }

    // ───────── Texto ─────────

    fun textoGiro(entra: List<XY>, sale: List<XY>): String {
        // Both pieces need at least two points for directions to exist.
        if (entra.size < 2 || sale.size < 2) return ""
        // The incoming direction runs from about 40 m back along the previous piece to its end;
        // the outgoing one from the next piece's start to about 40 m ahead.
        val p = entra.last(); val q = puntoAtras(entra, 40.0)
        val p2 = sale.first(); val q2 = puntoAdelante(sale, 40.0)
        val dx1 = p.x - q.x; val dy1 = p.y - q.y; val dx2 = q2.x - p2.x; val dy2 = q2.y - p2.y
        val l1 = sqrt(dx1 * dx1 + dy1 * dy1); val l2 = sqrt(dx2 * dx2 + dy2 * dy2)
        // Directions under 5 m long are too short to judge, so no turn is given.
        if (l1 <= 5 || l2 <= 5) return ""
        // Signed angle from atan2 of the cross and dot products; positive means counter-clockwise,
        // which is a left turn with x east and y north. Example: heading east then north gives
        // 90°, so "A la izquierda".
        val ang = atan2(dx1 * dy2 - dy1 * dx2, dx1 * dx2 + dy1 * dy2) * 180 / PI
        val grados = abs(ang)
        // Under 20° counts as straight on. From 20° to 35° and over 145° the answer is empty;
        // these Spanish strings are translated later by `giroIngles`.
        return when {
            grados < 20 -> "sigue"
            grados in 35.0..145.0 -> if (ang > 0) "A la izquierda" else "A la derecha"
            else -> ""
        }
    }

    /**
     * Walks back from the end, adding segment lengths, and returns the first vertex at least `m`
     * metres back, or the first point if the line is shorter.
     */
    fun puntoAtras(xs: List<XY>, m: Double): XY {
        var acc = 0.0
        for (i in xs.size - 1 downTo 1) { acc += dist(xs[i], xs[i - 1]); if (acc >= m) return xs[i - 1] }
        return xs[0]
    }

    /**
     * Same walk forwards: the first vertex at least `m` metres from the start, or the last point.
     */
    fun puntoAdelante(xs: List<XY>, m: Double): XY {
        var acc = 0.0
        for (i in 1 until xs.size) { acc += dist(xs[i - 1], xs[i]); if (acc >= m) return xs[i] }
        return xs.last()
    }

    /**
     * Only left and right count as turns; "sigue" and an empty turn fall through to the plain
     * text. Example: after a lift with "A la derecha", "baja por X." gives "Arriba, a la derecha,
     * baja por X.".
     */
    fun conGiro(giro: String, resto: String, trasRemonte: Boolean, en: Boolean): String {
        val conDerIzq = giro == "A la derecha" || giro == "A la izquierda"
        return if (en) {
            val g = giroIngles(giro)
            when {
                trasRemonte && conDerIzq -> "At the top, ${g.lowercase()}, $resto"
                trasRemonte -> "At the top, $resto"
                conDerIzq -> "$g, $resto"
                else -> mayuscula(resto)
            }
        } else when {
            trasRemonte && conDerIzq -> "Arriba, ${giro.lowercase()}, $resto"
            trasRemonte -> "Arriba, $resto"
            conDerIzq -> "$giro, $resto"
            else -> mayuscula(resto)
        }
    }

    /**
     * Any other value, such as "sigue" or an empty string, passes through unchanged.
     */
    fun giroIngles(giro: String) = when (giro) {
        "A la derecha" -> "Turn right"
        "A la izquierda" -> "Turn left"
        else -> giro
    }

    /**
     * Only the first character is uppercased, with the root locale so the result does not depend
     * on the device language.
     */
    fun mayuscula(s: String): String =
        if (s.isEmpty()) s else s.substring(0, 1).uppercase(Locale.ROOT) + s.substring(1)

    /**
     * Rounds to whole minutes with a minimum of 1. Example: 89 s gives "1 min" and 3725 s gives 62
     * minutes, shown as "1 h 02 min".
     */
    fun minutos(s: Double): String {
        val total = max(1, (s / 60).roundToInt())
        if (total < 60) return "$total min"
        return String.format(Locale.ROOT, "%d h %02d min", total / 60, total % 60)
    }

    /**
     * Bounding box over every step point as south, west, north, east. With no points the start
     * values stay crossed (s > n) and the list is empty.
     */
    fun caja(pasos: List<Paso>): List<Double> {
        var s = 90.0; var n = -90.0; var o = 180.0; var e = -180.0
        for (p in pasos) for ((la, lo) in p.puntos) {
            s = min(s, la); n = max(n, la); o = min(o, lo); e = max(e, lo)
        }
        return if (s <= n) listOf(s, o, n, e) else emptyList()
    }

    /**
     * All steps' points joined in order; a point where two pieces meet may appear twice.
     */
    fun linea(r: Ruta): List<Pair<Double, Double>> =
        r.pasos.flatMap { it.puntos }
}
