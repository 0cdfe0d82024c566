package com.belradex.fitxo

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Guía de una ruta cargada, alimentada con las lecturas del GPS:
 *
 *  • Avisa antes de cada giro ("en cien metros, gira a la derecha") y, ya en el giro,
 *    "gira a la derecha ahora".
 *  • Avisa de la llegada al destino.
 *  • Detecta cuando se sale de la ruta y pide recalcular, con un tiempo mínimo entre
 *    peticiones.
 *
 * Proyección al tramo más cercano; las lecturas de precisión mala se ignoran.
 */
class GuiaRuta(ruta: RutaGuiada, val deporte: String) {
    var ruta = ruta
        private set

    private var acum = Geo.acumulados(ruta.puntos)
    private var metrosPaso = ruta.metrosDePasos(acum)

    /** Largo total del trazado. */
    var largo = acum.lastOrNull() ?: 0.0
        private set

    private var siguiente = 0          // índice del próximo paso por ir
    var fuera = false                  // ¿se ha salido de la ruta?
        private set
    private var fueraDesde: Double? = null
    var estuvo = false                 // ¿ha empezado ya a estar sobre la ruta?
        private set
    var progreso = 0.0                 // distancia recorrida sobre el trazado
        private set
    var llegado = false
        private set
    var aLaRuta: Double? = null        // distancia al trazado en la última lectura
        private set
    var posicion: Pair<Double, Double>? = null  // última posición leída
        private set
    private val avisados = mutableSetOf<Int>()
    private val dichos = mutableSetOf<Int>()
    var ultimoRecalculo = Double.NEGATIVE_INFINITY
        private set
    var recalculos = 0                 // rutas recalculadas ya admitidas
        private set

    // Umbrales (m / s):
    private val aviso = if (deporte == "bici") 100.0 else 50.0
    private val ahora = if (deporte == "bici") 20.0 else 12.0
    private val fueraM = 40.0          // se habla de salida > 40 m del trazado…
    private val fueraS = 8.0           // …durante al menos 8 s, con buena precisión
    private val vueltaM = 25.0         // y vuelve cuando está a 25 m o menos
    private val llegadaM = 25.0
    private val sigueDesde = 300.0     // "luego…" solo si el siguiente giro está lejos del actual

    /** Distancia que queda hasta el final del trazado. */
    val quedan: Double get() = max(0.0, largo - progreso)

    /** El próximo giro que toca anunciar (el primer paso avisable aún por pasar), con la distancia. */
    fun getProximo(): Triple<Int, PasoGuiado, Double>? {
        for (j in siguiente until ruta.pasos.size) {
            val p = ruta.pasos[j]
            if (p.giro.seAvisa) return Triple(j, p, max(0.0, metrosPaso[j] - progreso))
        }
        return null
    }

    /** Velocidad → segundos hasta el destino; sin velocidad útil, una típica del deporte. */
    fun segundosQuedan(velocidad: Double?): Int =
        if (velocidad != null && velocidad.isFinite() && velocidad > 0.3) (quedan / velocidad).roundToInt()
        else (quedan / (if (deporte == "bici") 5.0 else if (deporte == "correr") 2.8 else 1.35)).roundToInt()

    /**
     * Una lectura del GPS. Devuelve los eventos que toca decir (vacío si nada). [t] en s.
     */
    fun lectura(lat: Double, lon: Double, precision: Double, t: Double): List<EventoGuia> {
        if (!lat.isFinite() || !lon.isFinite()) return emptyList()
        // Rejected readings do not update posicion either.
        if (precision < 0 || precision > 50) return emptyList()       // precisión mala: no mover nada
        if (ruta.puntos.size < 2) return emptyList()

        val now: Pair<Double, Double> = Pair(lat, lon)
        posicion = now
        val evs = mutableListOf<EventoGuia>()

        // Proyección en una ventana alrededor del progreso actual; el progreso solo avanza.
        val p = proyectar(now, progreso - 30, max(300.0, aviso * 4) + progreso)
        var aRuta = p?.second ?: Double.POSITIVE_INFINITY
        // The window starts 30 m behind progress, so small GPS jitter backwards still matches, but
        // progress never decreases here. Example: for bici it ends max(300, 400) = 400 m ahead;
        // otherwise it ends 300 m ahead.
        if (p != null && p.second <= fueraM) progreso = max(progreso, p.first)

        // Lejos de la ventana: se busca en todo el trazado y, si está cerca, se reengancha.
        if (aRuta > vueltaM) {
            val todas = proyectar(now, 0.0, largo)
            // Re-attaching searches the whole track, so progress may jump backwards, for example
            // where the track passes the same place twice.
            if (todas != null && todas.second <= vueltaM && todas.second < aRuta) {
                aRuta = todas.second
                progreso = todas.first
                // los pasos que quedan atrás se dan por avisados y dichos
                for (i in ruta.pasos.indices) if (metrosPaso[i] < progreso) {
                    avisados.add(i); dichos.add(i)
                }
                // Resetting to 0 is harmless because the loop before the turn check skips every
                // step already behind progress.
                siguiente = 0
            }
        }
        aLaRuta = aRuta

        // ── ¿en la ruta, fuera o de vuelta?
        if (llegado) return evs
        if (aRuta <= vueltaM) estuvo = true
        if (!estuvo) return evs           // aún no ha llegado al trazado: nada de "estás fuera"

        if (aRuta > fueraM) {
            // Solo con buena precisión cuenta la salida y se pide recalcular.
            if (precision <= 35) {
                // Keeps the time of the first bad reading. Only a reading within 40 m clears it.
                // Readings worse than 35 m precision neither start nor clear the count.
                fueraDesde = fueraDesde ?: t
                // Example: far from the track at t = 100 and still far at t = 108, so it counts as
                // off route at 108.
                if (!fuera && t - fueraDesde!! >= fueraS) {
                    fuera = true
                    evs.add(EventoGuia.Fuera(aRuta))
                    // pide recalcular si han pasado al menos 20 s del último
                    if (t - ultimoRecalculo >= 20) {
                        ultimoRecalculo = t
                        getPuntoParaVolver()?.let { evs.add(EventoGuia.Recalcular(now, it, aRuta)) }
                    }
                } else if (fuera && t - ultimoRecalculo >= 30) {
                    // sigue fuera: se pide recalcular cada 30 s
                    ultimoRecalculo = t
                    getPuntoParaVolver()?.let { evs.add(EventoGuia.Recalcular(now, it, aRuta)) }
                }
            }
        } else {
            fueraDesde = null
            if (fuera && aRuta <= vueltaM) {
                fuera = false
                evs.add(EventoGuia.DeVuelta)
            }
        }
        // While off route, no arrival or turn is announced.
        if (fuera) return evs

        // ── llegada: cerca del destino y con buena parte del trazado hecha (o trazado corto).
        if (Geo.metros(now, ruta.destino) <= llegadaM && (progreso >= 0.5 * largo || largo < 200)) {
            llegado = true
            evs.add(EventoGuia.Llegada)
            return evs
        }

        // ── el giro que toca
        while (siguiente < ruta.pasos.size && metrosPaso[siguiente] < progreso - 5) {
            avisados.add(siguiente); dichos.add(siguiente)
            siguiente++
        }
        val prox = getProximo() ?: return evs
        val (i, pasoActual, aMetros) = prox

        if (pasoActual.giro == GiroRuta.LLEGADA) {
            // Only announced while more than 35 m away, so it never overlaps the Llegada event at
            // 25 m.
            if (!avisados.contains(i) && aMetros <= aviso + 4 && aMetros > llegadaM + 10) {
                avisados.add(i); evs.add(EventoGuia.Aviso(i, aMetros))
            }
        } else if (aMetros <= ahora) {
            if (!dichos.contains(i)) {
                dichos.add(i); avisados.add(i)
                evs.add(EventoGuia.Ahora(i))
                // "luego, …" si el siguiente giro está lejos del actual
                var j = i + 1
                while (j < ruta.pasos.size && !ruta.pasos[j].giro.seAvisa) j++
                if (j < ruta.pasos.size && metrosPaso[j] - metrosPaso[i] >= sigueDesde) {
                    evs.add(EventoGuia.Sigue(metrosPaso[j] - metrosPaso[i]))
                }
            }
        } else if (!avisados.contains(i) && aMetros <= aviso + 4 && aMetros > ahora + 8) {
            avisados.add(i); evs.add(EventoGuia.Aviso(i, aMetros))
        }
        return evs
    }

    /** A dónde recalcular para volver: el punto del trazado 30 m por delante del
     *  progreso (sin pasar del final). */
    fun getPuntoParaVolver(): Pair<Double, Double>? {
        if (ruta.puntos.size < 2) return null
        // Clamped, so near the end it returns the final point.
        val ref = min(largo, progreso + 30)
        return Geo.punto(ruta.puntos, acum, ref)
    }

    /** Admite la ruta recalculada, solo si se está fuera. El progreso se proyecta
     *  sobre el nuevo trazado. Devuelve si se admitió. */
    fun cambiar(r: RutaGuiada, t: Double): Boolean {
        // A route that arrives after returning to the track is refused.
        if (!fuera || r.puntos.size < 2) return false
        ruta = r
        acum = Geo.acumulados(r.puntos)
        largo = acum.lastOrNull() ?: 0.0
        metrosPaso = r.metrosDePasos(acum)
        progreso = 0.0
        siguiente = 0
        avisados.clear(); dichos.clear()
        fuera = false; fueraDesde = null
        // The next request needs another 8 s off route, then at least 20 s from this time.
        ultimoRecalculo = t
        recalculos++
        posicion?.let { p ->
            proyectar(p, 0.0, largo)?.let {
                progreso = it.first
                aLaRuta = it.second
            }
        }
        // Counts as on the route only if the last position lies within 25 m of the new track.
        // Otherwise the view shows "head to the route" again.
        estuvo = (aLaRuta ?: Double.POSITIVE_INFINITY) <= vueltaM
        while (siguiente < ruta.pasos.size && metrosPaso[siguiente] < progreso - 5) {
            avisados.add(siguiente); dichos.add(siguiente)
            siguiente++
        }
        return true
    }

    // ── la frase y la vista ────────────────────────────────────────────────────────
    fun frase(e: EventoGuia, u: UnidadesGps, en: Boolean): String = when (e) {
        is EventoGuia.Aviso -> HablaGuia.avisoGiro(e.metros, ruta.pasos[e.paso].giro, u, en)
        is EventoGuia.Ahora -> HablaGuia.ahoraGiro(ruta.pasos[e.paso].giro, en)
        is EventoGuia.Sigue -> HablaGuia.sigue(e.metros, u, en)
        is EventoGuia.Fuera -> HablaGuia.vuelveALaRuta(e.metros, u, en)
        is EventoGuia.Recalcular -> ""        // no se dice nada
        EventoGuia.DeVuelta -> HablaGuia.deVuelta(en)
        EventoGuia.Llegada -> HablaGuia.hasLlegado(en)
    }

    fun vista(velocidad: Double?, u: UnidadesGps, en: Boolean): VistaGuia {
        val dest = ruta.nombre ?: if (en) "Your destination" else "Tu destino"
        if (llegado) return VistaGuia(VistaGuia.Estado.LLEGADO, GiroRuta.LLEGADA, if (en) "You've arrived" else "Has llegado", dest, null)
        val queda = HablaGuia.quedan(quedan, segundosQuedan(velocidad), u, en)
        if (!estuvo) {
            // Falls back to the straight distance to the first point when there has been no
            // projection.
            val d = aLaRuta ?: posicion?.let { Geo.metros(it, ruta.puntos[0]) } ?: 0.0
            return VistaGuia(VistaGuia.Estado.HACIA_LA_RUTA, null, HablaGuia.distanciaPantalla(d, u), if (en) "Head to the route" else "Ve hasta la ruta", queda)
        }
        if (fuera) {
            val d = aLaRuta
            return VistaGuia(
                VistaGuia.Estado.FUERA, null,
                if (en) "Off route" else "Fuera de la ruta",
                if (d != null) "${if (en) "Back to the route: " else "Vuelve a la ruta: "}${HablaGuia.distanciaPantalla(d, u)}"
                else if (en) "Back to the route" else "Vuelve a la ruta", queda
            )
        }
        val prox = getProximo()
        if (prox == null) return VistaGuia(VistaGuia.Estado.EN_RUTA, GiroRuta.LLEGADA, HablaGuia.distanciaPantalla(quedan, u), dest, queda)
        return VistaGuia(
            VistaGuia.Estado.EN_RUTA, prox.second.giro,
            HablaGuia.distanciaPantalla(prox.third, u),
            if (prox.second.giro != GiroRuta.LLEGADA) prox.second.giro.texto(en) else dest,
            queda
        )
    }

    // ── proyección de un punto sobre los tramos del trazado que tocan [desde, hasta]:
    //    devuelve (distancia recorrida, distancia al tramo) del más cercano. ──────────
    private fun proyectar(p: Pair<Double, Double>, desde: Double, hasta: Double): Pair<Double, Double>? {
        if (ruta.puntos.size < 2) return null
        var mejor: Pair<Double, Double>? = null
        for (i in 0 until ruta.puntos.size - 1) {
            // Skips segments wholly outside [desde, hasta]. A negative desde simply includes the
            // start.
            if (acum[i + 1] < desde || acum[i] > hasta) continue
            val (t, dist) = Geo.alTramo(p, ruta.puntos[i], ruta.puntos[i + 1])
            if (dist < (mejor?.second ?: Double.POSITIVE_INFINITY)) {
                // Interpolates along the segment. Example: acum 100 and 160 with t = 0.5 gives
                // 130.
                mejor = Pair(acum[i] + t * (acum[i + 1] - acum[i]), dist)
            }
        }
        return mejor
    }
}
