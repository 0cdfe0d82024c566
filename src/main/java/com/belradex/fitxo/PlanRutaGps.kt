package com.belradex.fitxo

import java.util.Locale
import kotlinx.serialization.json.doubleOrNull

/** Una ruta planificada a mano sobre el mapa tocando puntos: cada tramo va de un toque al
 *  siguiente y puede seguir las calles que calcula el router de OpenStreetMap. */
class PlanRutaGps(
    val deporte: String,
    /** La ruta sigue las calles al enrutar tramo a tramo. Al desactivarlo vuelve a ser una línea
     *  recta entre toques sin llamar al router. */
    var porCalles: Boolean = true,
) {
    /** Los toques en orden: ancla de cada tramo. */
    val puntos = mutableListOf<Pair<Double, Double>>()
    /** Los tramos entre toques consecutivos: índice N va de puntos[N] a puntos[N+1]. */
    val tramos = mutableListOf<TramoRuta>()

    /** Un toque nuevo al final. Devuelve el índice del tramo recién creado (el que hay que
     *  enrutar con el router). Con el primer toque aún no hay tramo y devuelve null. */
    fun anadir(p: Pair<Double, Double>): Int? {
        val anterior = puntos.lastOrNull()
        puntos.add(p)
        if (anterior == null) return null
        // With streets off the new segment is not marked as calculating, so a later sinCalcular()
        // can still pick it up if streets are switched back on.
        tramos.add(TramoRuta(anterior, p, calculando = porCalles))
        // Con "ir por calles" apagado cada tramo es sencillo: ya está listo sin llamar al router.
        return if (porCalles) tramos.size - 1 else null
    }

    /** Llegan las calles del tramo i, o null si no se pudo enrutar. Se guardan entre sus dos
     *  toques; con menos de dos puntos se descartan. */
    fun calculado(i: Int, calles: List<Pair<Double, Double>>?) {
        val t = tramos.getOrNull(i) ?: return
        val nuevas = calles
            ?.takeIf { it.size >= 2 }
            ?.let { listOf(t.desde) + it + listOf(t.hasta) }
        // A null answer also clears calculando, so sinCalcular() offers that segment again for a
        // retry.
        tramos[i] = t.copy(calles = nuevas, calculando = false)
    }

    /** Índices de los tramos que aún no tienen calles ni se están calculando; quedan marcados
     *  como calculando. */
    fun sinCalcular(): List<Int> {
        val indices = tramos.indices.filter { tramos[it].calles == null && !tramos[it].calculando }
        // Marking the segments here keeps a second call from requesting the same segment twice.
        for (i in indices) tramos[i] = tramos[i].copy(calculando = true)
        return indices
    }

    /** Quita el último toque y el tramo que llevaba hasta él. */
    fun deshacer() {
        if (puntos.isNotEmpty()) puntos.removeAt(puntos.lastIndex)
        // With a single tap there is no segment yet, so only the point goes.
        if (tramos.isNotEmpty()) tramos.removeAt(tramos.lastIndex)
    }

    /** Borra la ruta entera con todos sus tramos. */
    fun borrar() {
        puntos.clear()
        tramos.clear()
    }

    /** Añade la vuelta por el mismo camino: los tramos invertidos y los toques en orden inverso.
     *  Devuelve el índice en [trazado] donde empieza la vuelta, o null si no había ni dos toques. */
    fun idaYVuelta(): Int? {
        if (puntos.size < 2) return null
        // Last index of the current trace, where the turnaround tap sits. With a 10-point outbound
        // trace the return starts at 9.
        val inicio = trazado().size - 1
        val vuelta = tramos.toList().reversed().map { t ->
            TramoRuta(t.hasta, t.desde, t.calles?.reversed(), false)
        }
        tramos.addAll(vuelta)
        // dropLast(1) keeps the turnaround tap from repeating: A,B,C becomes A,B,C,B,A.
        puntos.addAll(puntos.dropLast(1).reversed())
        return inicio
    }

    /** Los puntos de la ruta: las calles de cada tramo si se siguen y ya están calculadas; si no,
     *  la recta entre sus toques. Con un solo toque, ese toque. */
    fun trazado(): List<Pair<Double, Double>> {
        if (puntos.size == 1) return puntos.toList()
        val pts = mutableListOf<Pair<Double, Double>>()
        for (t in tramos) {
            val calles = if (porCalles) t.calles ?: listOf(t.desde, t.hasta) else listOf(t.desde, t.hasta)
            // Each segment starts on the point where the previous one ended, so drop(1) avoids
            // repeating it. Segments of 3 and 4 points give 6 points. With no taps the result is
            // empty.
            if (pts.isEmpty()) pts.addAll(calles) else pts.addAll(calles.drop(1))
        }
        return pts
    }

    /** Distancia total en metros (acumulada punto a punto). */
    val metros: Double
        get() = Geo.acumulados(trazado()).lastOrNull() ?: 0.0

    /** True mientras le quedan tramos por calcular con el router. */
    val calculando: Boolean
        get() = porCalles && tramos.any { it.calculando }

    companion object {
        /** Router de OpenStreetMap: bici usa el perfil de bici y el resto el de a pie. Las
         *  coordenadas van con '.' siempre (coordenada() fuerza Locale.US). */
        fun url(a: Pair<Double, Double>, b: Pair<Double, Double>, deporte: String): String {
            val perfil = if (deporte == "bici") "routed-bike/route/v1/bike" else "routed-foot/route/v1/foot"
            // The router expects lon,lat, but the pairs hold lat in first, so each coordinate is
            // swapped.
            return BuildConfig.SERVIDOR.trimEnd('/') + "/" +
                "$perfil/${coordenada(a.second)},${coordenada(a.first)};${coordenada(b.second)},${coordenada(b.first)}" +
                "?overview=full&geometries=geojson"
        }

        /**
         * Locale.US forces '.' as the separator, because a ',' would break the path. Six decimals
         * is about 0.1 m.
         */
        private fun coordenada(d: Double): String = "%.6f".format(java.util.Locale.US, d)

        /** Extrae la geometría de la respuesta OSRM (coordenadas GeoJSON [lon,lat] → pares
         *  lat,lon). null si la ruta no salió (pocos puntos o error del router). */
        fun deRespuesta(r: kotlinx.serialization.json.JsonObject): List<Pair<Double, Double>>? {
            if ((r["code"] as? kotlinx.serialization.json.JsonPrimitive)?.content != "Ok") return null
            val coords = ((r["routes"] as? kotlinx.serialization.json.JsonArray)?.firstOrNull()
                as? kotlinx.serialization.json.JsonObject)
                ?.get("geometry") as? kotlinx.serialization.json.JsonObject ?: return null
            val lineas = coords["coordinates"] as? kotlinx.serialization.json.JsonArray ?: return null
            // Bad entries are skipped instead of rejecting the whole answer.
            val pts = lineas.mapNotNull { c ->
                val par = c as? kotlinx.serialization.json.JsonArray ?: return@mapNotNull null
                if (par.size < 2) return@mapNotNull null
                val lon = (par[0] as? kotlinx.serialization.json.JsonPrimitive)?.doubleOrNull
                val lat = (par[1] as? kotlinx.serialization.json.JsonPrimitive)?.doubleOrNull
                if (lon != null && lat != null) lat to lon else null
            }
            // Fewer than two points counts as no route, the same rule calculado() uses.
            return if (pts.size >= 2) pts else null
        }

        /** Distancia legible: km con dos decimales o metros si es corta; en millas, millas con dos
         *  decimales o pies si es muy corta. Con coma decimal salvo si [en]. */
        fun texto(m: Double, u: UnidadesGps, en: Boolean): String = if (u.millas) {
            val mi = u.distanciaEn(m)
            // Below 0.1 mi, the value from desnivelEn is shown as feet.
            if (mi < 0.1) "${u.desnivelEn(m).toInt()} ft"
            else "%.2f mi".format(Locale.US, mi).let { if (en) it else it.replace('.', ',') }
        } else {
            // Truncated, not rounded: 999.9 gives "999 m" and 1234 gives "1,23 km".
            if (m < 1000) "${m.toInt()} m"
            else "%.2f km".format(Locale.US, m / 1000).let { if (en) it else it.replace('.', ',') }
        }

        /** Segundos que tarda la distancia a un ritmo en s/km: el dado si está entre 60 y 1500; si
         *  no, un ritmo medio del deporte (andar 12 min/km, correr 6, bici a 24 km/h). */
        fun segundos(m: Double, deporte: String, ritmoS: Double?): Int {
            val km = m / 1000
            // A missing pace or one outside 60..1500 s/km falls back to the sport's pace. 150 s/km
            // is 24 km/h.
            val rSeg = ritmoS?.takeIf { it in 60.0..1500.0 } ?: when (deporte) {
                "bici" -> 150.0   // 24 km/h
                "andar" -> 720.0  // 5 km/h
                else -> 360.0     // 6 min/km
            }
            // Truncated to whole seconds: 5000 m at 360 s/km is 1800.
            return (km * rSeg).toInt()
        }
    }
}
