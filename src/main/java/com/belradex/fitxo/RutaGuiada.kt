package com.belradex.fitxo

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Ruta a seguir con guía: su GEOMETRÍA (pares lat/lon) y sus pasos de maniobra,
 * con el nombre, el id de ruta y la vuelta cuando se conocen.
 */
data class RutaGuiada(
    val puntos: List<Pair<Double, Double>>,
    val pasos: List<PasoGuiado>,
    val nombre: String? = null,
    val rutaId: String? = null,
    val vuelta: Int? = null,
) {
    /**
     * An empty route yields (0.0, 0.0) instead of throwing.
     */
    val destino: Pair<Double, Double> get() = puntos.lastOrNull() ?: (0.0 to 0.0)
    val largo: Double get() = Geo.acumulados(puntos).lastOrNull() ?: 0.0

    /**
     * Metros recorridos a lo largo de la ruta (según los acumulados [ac]) en los
     * que cae cada paso. Cada paso se proyecta sobre el tramo más cercano, buscando
     * hacia adelante desde el tramo del paso anterior; la LLEGADA va al final.
     */
    fun metrosDePasos(ac: List<Double>): List<Double> {
        val res = ArrayList<Double>()
        val n = puntos.size
        var tramo = 0
        for (paso in pasos) {
            // LLEGADA takes the route's total length and does not move the search start, so it may
            // appear anywhere in the list.
            if (paso.giro == GiroRuta.LLEGADA) {
                res.add(ac.lastOrNull() ?: 0.0)
                continue
            }
            var fraccion = 0.0
            if (n >= 2) {
                var mejorDist = Double.POSITIVE_INFINITY
                var mejor = tramo
                // The search starts at the previous step's segment, so each step's distance is
                // never earlier than the one before.
                var k = tramo
                while (k < n - 1) {
                    val (t, dist) = Geo.alTramo(paso.punto, puntos[k], puntos[k + 1])
                    if (dist < mejorDist) {
                        mejor = k
                        fraccion = t
                        mejorDist = dist
                    }
                    // Ya hay un tramo muy cercano y nos estamos alejando: se corta.
                    if (mejorDist < 8.0 && dist > 30 + mejorDist) break
                    k++
                }
                tramo = mejor
            }
            val largoTramo = if (tramo + 1 < n) ac[tramo + 1] - ac[tramo] else 0.0
            // Example: ac[tramo]=100, ac[tramo+1]=140, t=0.25 gives 110 m. With fewer than two
            // points tramo stays 0 and fraccion 0.
            res.add(ac[min(tramo, ac.size - 1)] + fraccion * largoTramo)
        }
        return res
    }

    companion object {
        /**
         * Crea una RutaGuiada a partir de un trazado (pares lat/lon) y deriva los
         * giros de la forma. Filtra puntos anómalos (coords imposibles o no finitas).
         */
        fun deTrazado(
            puntos: List<Pair<Double, Double>>,
            nombre: String? = null,
            rutaId: String? = null,
            vuelta: Int? = null
        ): RutaGuiada {
            // Filtrar coords imposibles o no finitas (NaN/∞).
            val puntosOk = puntos.filter { (lat, lon) ->
                lat.isFinite() && lon.isFinite() && abs(lat) <= 90 && abs(lon) <= 180
            }
            return RutaGuiada(puntosOk, pasosDeForma(puntosOk), nombre, rutaId, vuelta)
        }

        /** Deriva los giros de la FORMA del trazado. Un único paso LLEGADA al final. */
        fun pasosDeForma(puntos: List<Pair<Double, Double>>): List<PasoGuiado> {
            // Fewer than two points gives no steps at all, not even LLEGADA.
            if (puntos.size < 2) return emptyList()

            // Se aligera el trazado antes del análisis.
            val ligeramente = Geo.aligerar(puntos, 6.0)
            // aligerar gives indices into puntos, and the kept points are taken from those
            // indices.
            val pts = ligeramente.map { puntos[it] }
            val ac = Geo.acumulados(pts)
            val largoTotal = ac.last()
            // Cada vértice se mide entre 20 m antes y 20 m después; se descartan
            // los que quedan a menos de 15 m del inicio o de la llegada.
            val ejes = ArrayList<Pair<Double, Double>>()
            for (i in 1 until pts.size - 1) {
                val entrada = ac[i] - 20.0
                val salida = ac[i] + 20.0
                if (ac[i] < 15.0 || largoTotal - ac[i] < 15.0) continue  // cerca del inicio/llegada
                val ang = angulo(pts, ac, entrada, ac[i], ac[i], salida)
                // Vertices that bend less than 30 degrees are not kept as turn candidates.
                if (abs(ang) >= 30) ejes.add(ac[i] to ang)
            }
            val pasos = mutableListOf<PasoGuiado>()
            var i = 0
            while (i < ejes.size) {
                // Fundir los vértices seguidos a menos de 25 m en un mismo giro.
                var j = i
                // Each gap is checked only against the next vertex, so a chain can span more than
                // 25 m. Vertices at 100, 120 and 140 m become one turn.
                while (j + 1 < ejes.size && ejes[j + 1].first - ejes[j].first < 25) j++
                val d0 = ejes[i].first
                val d2 = ejes[j].first
                // Un giro de varios vértices se mide sobre todo su desarrollo: de 20 m
                // antes de su primer vértice a 20 m después del último.
                val ang = if (i == j) ejes[i].second else angulo(pts, ac, d0 - 20.0, d0, d2, d2 + 20.0)
                val giro = GiroRuta.de(ang)
                // The step sits midway along the turn (100 and 140 m give 120 m), and only turns
                // with seAvisa are added.
                if (giro.seAvisa) pasos.add(PasoGuiado(giro, Geo.punto(pts, ac, (d0 + d2) / 2)))
                i = j + 1
            }
            pasos.add(PasoGuiado(GiroRuta.LLEGADA, pts.last()))
            return pasos
        }

        // Giro neto entre el rumbo de entrada (a0→a1) y el de salida (a2→a3),
        // con los extremos acotados al trazado.
        private fun angulo(
            p: List<Pair<Double, Double>>, ac: List<Double>,
            a0: Double, a1: Double, a2: Double, a3: Double
        ): Double {
            val l = ac.last()
            // The ends are clamped to [0, l], so turns near the ends are measured over a shorter
            // stretch.
            val en = Geo.rumbo(Geo.punto(p, ac, max(0.0, a0)), Geo.punto(p, ac, a1))
            val sa = Geo.rumbo(Geo.punto(p, ac, a2), Geo.punto(p, ac, min(l, a3)))
            return Geo.diferencia(en, sa)
        }
    }
}
