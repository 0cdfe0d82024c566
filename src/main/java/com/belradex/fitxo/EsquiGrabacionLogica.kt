package com.belradex.fitxo

import java.time.Instant
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Las cuentas puras del modo Esquí, sin Android ni red: la calidad de una medida, cuándo se
 * apunta un punto, las cifras de la jornada, los cuerpos que se envían, la copia y la cola
 * de envíos, y los textos de formato.
 */
object EsquiGrabacionLogica {

    /** Bajada mínima, en metros, para contar una bajada. */
    const val DESNIVEL_BAJADA_M = 40.0
    /**
     * Displacement in metres beyond which a long gap counts as time without data.
     */
    const val PARADO_M = 100.0
    /**
     * 45 m/s, 162 km/h. Faster segments or readings are discarded.
     */
    const val VEL_MAX_MS = 45.0
    /**
     * Seconds between points beyond which the interval is a gap.
     */
    const val HUECO_S = 60.0
    /** Hueco final, en segundos, a partir del cual la medida se da por cortada. */
    const val CORTADA_S = 600.0

    /** Un punto del rastro; t en segundos desde el inicio. */
    data class Punto(val lat: Double, val lon: Double, val alt: Double?, val t: Double) {
        /** Como va al servidor: [lat, lon, alt | null, t]. */
        fun paraServidor(): JsonArray = buildJsonArray {
            add(JsonPrimitive(lat))
            add(JsonPrimitive(lon))
            // A non-finite altitude is sent as null, and t goes with one decimal.
            val a = alt?.takeIf { it.isFinite() }
            if (a != null) add(JsonPrimitive(a)) else add(JsonNull)
            add(JsonPrimitive(EsquiGrabacionLogica.redondear(t, 1)))
        }
    }

    data class Cifras(val metros: Double, val subidaM: Double, val bajadaM: Double, val velMaxKmh: Double)

    /** Horizontal entre dos puntos, en metros (haversine). */
    fun metros(a: Punto, b: Punto) = metros(a.lat, a.lon, b.lat, b.lon)
    fun metros(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val r = 6371000.0
        val dLa = (la2 - la1) * PI / 180
        val dLo = (lo2 - lo1) * PI / 180
        val h = sin(dLa / 2).let { it * it } +
            cos(la1 * PI / 180) * cos(la2 * PI / 180) * sin(dLo / 2).let { it * it }
        /**
         * Clamping to 1 keeps rounding error from pushing asin out of its domain.
         */
        return 2 * r * asin(minOf(1.0, sqrt(h)))
    }

    /** Quita y ordena: sin NaN/infinitos, dentro de rango, tiempos no negativos, por t. */
    fun buenos(ps: List<Punto>): List<Punto> = ps
        .filter {
            it.lat.isFinite() && it.lon.isFinite() && it.t.isFinite() &&
                abs(it.lat) <= 90 && abs(it.lon) <= 180 && it.t >= 0
        }
        .sortedBy { it.t }

    // MARK: - Calidad de la medida

    data class Calidad(
        val origen: String,      // "reloj" u otro origen
        val puntos: Int,
        val segundos: Int,       // tiempo con datos
        val metros: Int,
        val hueco: Int,          // tiempo sin datos en que hubo desplazamiento, más los huecos del principio y del final
        val cortada: Boolean,    // hueco final de más de CORTADA_S
    )

    /** Mide una grabación de [totalS] segundos a partir de sus puntos. */
    fun calidad(origen: String, puntos: List<Punto>, totalS: Double): Calidad {
        val ps = buenos(puntos)
        val total = if (totalS.isFinite()) maxOf(0.0, totalS) else 0.0
        /**
         * With no usable points, the whole duration counts as gap, and it is cut when that exceeds
         * CORTADA_S.
         */
        if (ps.isEmpty()) return Calidad(origen, 0, 0, 0, redondearEntero(total), total > CORTADA_S)
        var conDatosS = 0.0; var recorrido = 0.0; var hueco = 0.0
        for (i in 1 until ps.size) {
            val a = ps[i - 1]; val b = ps[i]
            val dt = b.t - a.t
            // Points with the same t after sorting add nothing.
            if (dt <= 0) continue
            val d = metros(a, b)
            // Segments longer than HUECO_S never add distance. They count either as gap or as
            // recorded time, depending on whether the position moved more than PARADO_M.
            if (dt > HUECO_S) {
                // Un hueco largo con desplazamiento es tiempo sin datos; sin él, estaba parado.
                if (d > PARADO_M) hueco += dt else conDatosS += dt
            } else {
                conDatosS += dt
                // A segment faster than VEL_MAX_MS still counts as recorded time, but its distance
                // is dropped.
                if (d / dt <= VEL_MAX_MS) recorrido += d
            }
        }
        val inicio = ps.first().t
        /**
         * Only the time after the last point counts. A totalS shorter than the last t gives 0, not
         * a negative gap.
         */
        val finHueco = maxOf(0.0, total - ps.last().t)
        if (inicio > HUECO_S) hueco += inicio
        if (finHueco > HUECO_S) hueco += finHueco
        return Calidad(
            origen, ps.size, redondearEntero(conDatosS), redondearEntero(recorrido), redondearEntero(hueco),
            finHueco > CORTADA_S,
        )
    }

    /** ¿Tiene datos de verdad? Al menos 10 puntos y 200 m. */
    private fun conDatos(c: Calidad): Boolean = c.puntos >= 10 && c.metros >= 200

    enum class Motivo(val id: String) {
        SIN_DATOS("sinDatos"),       // solo una tiene datos, o ninguna
        CORTADA("cortada"),          // gana la no cortada
        MAS_TIEMPO("masTiempo"),
        MAS_DISTANCIA("masDistancia"),
        MENOS_HUECOS("menosHuecos"),
        EMPATE("empate"),            // sin diferencia: gana la del reloj
    }

    /** De dos mediciones, cuál es la buena y por qué. En empate manda la del reloj. */
    fun elegir(a: Calidad, b: Calidad): Pair<Calidad, Motivo> {
        // Only a "reloj" b can displace a here, so the watch wins ties, and when neither or both
        // are "reloj" the first argument wins.
        val empate = if (a.origen == "reloj" || b.origen != "reloj") a else b
        val ca = conDatos(a); val cb = conDatos(b)
        if (ca != cb) return (if (ca) a else b) to Motivo.SIN_DATOS
        if (!ca) {
            // Las dos sin datos: manda la de más segundos.
            if (a.segundos == b.segundos) return empate to Motivo.SIN_DATOS
            return (if (a.segundos > b.segundos) a else b) to Motivo.SIN_DATOS
        }
        // Si solo una está cortada, gana la otra cuando trae al menos la mitad de su tiempo.
        if (a.cortada != b.cortada) {
            val buena = if (a.cortada) b else a
            val otra = if (a.cortada) a else b
            // If the uncut one has less than half the cut one's time (1200 s against 2000 s
            // passes, 900 s does not), nothing is decided and the comparison falls through to
            // time, distance and gaps.
            if (buena.segundos >= otra.segundos * 0.5) return buena to Motivo.CORTADA
        }
        // Hace falta al menos un 10 % más para distinguirse.
        fun masDe(a: Int, b: Int) = a > 0 && a >= b * 1.10
        if (masDe(a.segundos, b.segundos)) return a to Motivo.MAS_TIEMPO
        if (masDe(b.segundos, a.segundos)) return b to Motivo.MAS_TIEMPO
        if (masDe(a.metros, b.metros)) return a to Motivo.MAS_DISTANCIA
        if (masDe(b.metros, a.metros)) return b to Motivo.MAS_DISTANCIA
        // Fewer gaps only decides with a margin of at least 60 s.
        if (a.hueco + 60 <= b.hueco) return a to Motivo.MENOS_HUECOS
        if (b.hueco + 60 <= a.hueco) return b to Motivo.MENOS_HUECOS
        return empate to Motivo.EMPATE
    }

    // MARK: - Cifras de la jornada

    fun cifras(puntos: List<Punto>): Cifras {
        val ps = buenos(puntos)
        var recorrido = 0.0; var subida = 0.0; var bajada = 0.0
        var altRef: Double? = ps.firstOrNull()?.alt
        var velMaxMs = 0.0
        for (i in 1 until ps.size) {
            val a = ps[i - 1]; val b = ps[i]
            val dt = b.t - a.t
            val alt = b.alt
            if (alt != null && alt.isFinite()) {
                val ref = altRef
                if (ref != null) {
                    // altRef only moves once the change reaches 3 m, so jitter is not summed. For
                    // 100, 102, 104, the 102 is ignored and 104 adds 4 m of climb.
                    if (alt - ref >= 3) { subida += alt - ref; altRef = alt }
                    else if (ref - alt >= 3) { bajada += ref - alt; altRef = alt }
                } else altRef = alt
            }
            // Climb and descent are taken before this check, so long gaps and bad speeds still
            // count vertically.
            if (dt <= 0 || dt > HUECO_S) continue
            val d = metros(a, b)
            val vel = d / dt
            if (vel > VEL_MAX_MS) continue                // más de 45 m/s es ruido
            recorrido += d
            // Segments shorter than 2 s add distance but never set the top speed.
            if (dt >= 2 && vel > velMaxMs) velMaxMs = vel
        }
        // m/s to km/h, e.g. 10 m/s gives 36 km/h.
        return Cifras(recorrido, subida, bajada, velMaxMs * 3.6)
    }

    /** La velocidad máxima del GPS si la hay; si no, la calculada entre puntos. En km/h, a un decimal. */
    fun velMaxKmh(cifras: Cifras, velMaxGpsMs: Double): Double {
        // A GPS speed of 0, negative or NaN falls back to the computed value. For example, 12.5
        // m/s becomes 45.0 km/h.
        val aGps = velMaxGpsMs.takeIf { it > 0 }?.let { it * 3.6 }
        return redondear(aGps ?: cifras.velMaxKmh, 1)
    }

    // MARK: - Saneado del rastro en vivo

    fun vale(precision: Double, t: Double): Boolean =
        precision > 0 && precision <= 50 && t.isFinite() && t >= 0
    fun altitud(alt: Double?, precisionVertical: Double?): Double? = when {
        alt == null || !alt.isFinite() -> null
        // The negated comparisons also reject NaN.
        precisionVertical == null || !(precisionVertical > 0) || !(precisionVertical <= 30) -> null
        else -> alt
    }

    /** ¿Se apunta? Cada diez segundos, o en cuanto te has movido cinco metros. */
    fun seApunta(ultimo: Punto?, nuevo: Punto): Boolean {
        if (ultimo == null) return true
        // Ten seconds elapsed or five metres moved each suffice alone.
        if (nuevo.t - ultimo.t >= 10) return true
        val ref = Punto(ultimo.lat, ultimo.lon, ultimo.alt, ultimo.t)
        return metros(ref, nuevo) >= 5
    }

    /** Segundos grabados: del inicio al ahora (o a la pausa en curso) menos lo pausado. */
    fun segundos(inicioMs: Long, pausaDesdeMs: Long?, pausadoMs: Long, ahoraMs: Long): Int {
        val fin = pausaDesdeMs ?: ahoraMs
        // While paused, the clock stops at the pause start. Inicio 0, ahora 125900 and pausado
        // 20000 give 105 s. Negatives clamp to 0.
        return maxOf(0L, (fin - inicioMs - pausadoMs) / 1000).toInt()
    }

    /** Cuenta las bajadas: cada vez que se baja al menos [DESNIVEL_BAJADA_M] desde el último
     *  máximo; vuelve a contar tras subir otro tanto desde el mínimo. */
    class ContadorBajadas {
        /**
         * extremo holds the running maximum while climbing and the minimum while descending. For
         * 2000, then 1960, one run is counted. After a minimum of 1950, 1990 is needed before
         * another drop can count.
         */
        var bajadas = 0; private set
        private var extremo: Double? = null
        private var bajando = false
        fun altitud(a: Double) {
            if (!a.isFinite()) return
            val e = extremo
            // The first finite reading only sets the reference. The counter starts in the climbing
            // state.
            if (e == null) { extremo = a; return }
            if (bajando) {
                when {
                    a < e -> extremo = a
                    a >= e + DESNIVEL_BAJADA_M -> { bajando = false; extremo = a }
                }
            } else {
                when {
                    a > e -> extremo = a
                    a <= e - DESNIVEL_BAJADA_M -> { bajando = true; bajadas++; extremo = a }
                }
            }
        }
    }

    fun bajadas(ps: List<Punto>): Int {
        val c = ContadorBajadas()
        for (p in ps) p.alt?.let(c::altitud)
        return c.bajadas
    }

    /** Metros recorridos en horizontal, sumando solo tramos de al menos [cadaM] metros. */
    fun metrosDirecto(ps: List<Punto>, cadaM: Double = 10.0): Double {
        var total = 0.0; var ultimo: Punto? = null
        for (p in buenos(ps)) {
            val ref = ultimo
            if (ref == null) { ultimo = p; continue }
            val d = metros(ref, p)
            // The reference only advances on a counted step, so slow drift adds up until it
            // reaches cadaM from the last counted point instead of being lost.
            if (d >= cadaM) { total += d; ultimo = p }
        }
        return total
    }

    /** La ruta para pintar en el mapa: pares (lat, lon) separados al menos [cadaM] metros,
     *  quedándose con los últimos [max]. */
    fun rutaParaMapa(ps: List<Punto>, max: Int = 1500, cadaM: Double = 10.0): List<Pair<Double, Double>> {
        val out = mutableListOf<Punto>()
        for (p in ps) {
            val ultimo = out.lastOrNull()
            // The first point is always kept. Points are not filtered or sorted here.
            if (ultimo != null && metros(ultimo, p) < cadaM) continue
            out += p
        }
        // When over max, the oldest points are dropped, keeping the end of the route.
        val cola = if (out.size > max) out.subList(out.size - max, out.size) else out
        return cola.map { it.lat to it.lon }
    }

    // MARK: - Cuerpos para el servidor

    /** Instante ISO, truncado al segundo. */
    fun iso(ms: Long): String = Instant.ofEpochSecond(Math.floorDiv(ms, 1000L)).toString()

    fun cuerpoActividad(
        inicioMs: Long, finMs: Long, segundos: Int,
        puntos: List<Punto>, velMaxGpsMs: Double,
    ): JsonObject {
        val cf = cifras(puntos)
        return buildJsonObject {
            put("accion", "actividad")
            put("tipo", "esqui")
            put("inicio", iso(inicioMs))
            put("fin", iso(finMs))
            put("segundos", segundos)
            put("distanciaM", cf.metros.roundToLong())
            put("desnivelM", cf.subidaM.roundToLong())
            put("bajadaM", cf.bajadaM.roundToLong())
            put("velMaxKmh", velMaxKmh(cf, velMaxGpsMs))
            // Points go out as given, unfiltered, while the totals come from the filtered list.
            if (puntos.size > 1) put("puntos", JsonArray(puntos.map { it.paraServidor() }))
        }
    }

    /** La jornada descartada. */
    fun cuerpoDescartado(inicioMs: Long, finMs: Long): JsonObject = buildJsonObject {
        put("accion", "esquiDescartado")
        put("inicio", iso(inicioMs))
        put("fin", iso(finMs))
    }

    /** El aviso al terminar: guardado, o por qué no se pudo guardar. */
    fun avisoAlTerminar(en: Boolean, guardado: Boolean, error: String?): String =
        if (!guardado) {
            // Without an error text, the reason given is the "sin conexión" text.
            java.lang.String.format(
                Locale.ROOT,
                EsquiGrabacionTextos.t(en, "No se ha podido guardar: %s"),
                error ?: EsquiGrabacionTextos.t(en, "sin conexión"),
            )
        } else EsquiGrabacionTextos.t(en, "Guardado en FitXO: Esquí.")

    // MARK: - Copia de la grabación en curso

    data class Copia(
        val inicioMs: Long, val pausaDesdeMs: Long?, val pausadoMs: Long,
        val puntos: List<Punto>, val velMaxGpsMs: Double,
    )

    fun copiaJson(c: Copia): JsonObject = buildJsonObject {
        put("inicio", c.inicioMs)
        c.pausaDesdeMs?.let { put("pausaDesde", it) }
        put("pausado", c.pausadoMs)
        put("velMax", c.velMaxGpsMs)
        put("puntos", buildJsonArray { for (p in c.puntos) add(buildJsonArray {
            add(p.lat); add(p.lon); p.alt?.let { add(it) } ?: add(JsonNull); add(p.t)
        }) })
    }

    fun leerCopia(o: JsonObject?): Copia? {
        o ?: return null
        // Without a readable inicio the whole copy is rejected. Points with fewer than four items
        // or non-numeric lat, lon or t are dropped, and a non-numeric altitude becomes null.
        val inicio = (o["inicio"] as? JsonPrimitive)?.longOrNull ?: return null
        val puntos = o.a("puntos").mapNotNull { el ->
            val may = el as? JsonArray ?: return@mapNotNull null
            if (may.size < 4) return@mapNotNull null
            val lat = (may[0] as? JsonPrimitive)?.doubleOrNull ?: return@mapNotNull null
            val lon = (may[1] as? JsonPrimitive)?.doubleOrNull ?: return@mapNotNull null
            val t = (may[3] as? JsonPrimitive)?.doubleOrNull ?: return@mapNotNull null
            Punto(lat, lon, (may[2] as? JsonPrimitive)?.doubleOrNull, t)
        }
        return Copia(
            inicioMs = inicio,
            pausaDesdeMs = (o["pausaDesde"] as? JsonPrimitive)?.longOrNull,
            pausadoMs = (o["pausado"] as? JsonPrimitive)?.longOrNull ?: 0L,
            puntos = puntos,
            velMaxGpsMs = o.d("velMax") ?: 0.0,
        )
    }

    /** Una copia se puede retomar durante 8 h desde su inicio. */
    private const val RETOMABLE_MS = 8L * 3600 * 1000
    fun retomable(inicioMs: Long, ahoraMs: Long): Boolean {
        val e = ahoraMs - inicioMs
        // The window is [0, 28800000) ms, so an inicio in the future is not resumable.
        return 0 <= e && e < RETOMABLE_MS
    }

    // MARK: - Cola de envíos pendientes (id + cuerpo)

    /** Por defecto la cola guarda como mucho los 5 últimos envíos. */
    private const val MAX_COLA = 5

    /**
     * The oldest entries are dropped first. Equal ids are not merged, and a negative maximo makes
     * takeLast throw.
     */
    fun encolar(cola: List<Pair<String, JsonObject>>, id: String, cuerpo: JsonObject, maximo: Int = MAX_COLA): List<Pair<String, JsonObject>> =
        (cola + (id to cuerpo)).takeLast(maximo)

    fun colaJson(cola: List<Pair<String, JsonObject>>): JsonArray = buildJsonArray {
        for ((id, cuerpo) in cola) add(buildJsonObject {
            put("id", id)
            put("cuerpo", cuerpo)
        })
    }

    fun leerCola(e: JsonElement?): List<Pair<String, JsonObject>> {
        val ar = e as? JsonArray ?: return emptyList()
        // Entries without id or cuerpo are skipped.
        return ar.mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            val id = obj.s("id") ?: return@mapNotNull null
            val cuerpo = obj.o("cuerpo") ?: return@mapNotNull null
            id to cuerpo
        }
    }

    // MARK: - Formato

    fun tiempo(s: Int): String {
        val seg = maxOf(0, s)
        // 3725 gives "1:02:05", 125 gives "02:05", and negatives show as zero.
        return if (seg >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", seg / 3600, (seg % 3600) / 60, seg % 60)
        else String.format(Locale.ROOT, "%02d:%02d", seg / 60, seg % 60)
    }

    fun unidadDistancia(millas: Boolean): String = if (millas) "mi" else "km"

    /** Metros en km o millas, con un decimal; coma decimal salvo en inglés. */
    fun distancia(m: Double, millas: Boolean, en: Boolean): String {
        // 1609.344 m per mile. 2500 m gives "2,5", or "2.5" in English, and a non-finite value
        // shows as 0.
        val v = m / (if (millas) SalidaGps.M_POR_MI else 1000.0)
        val s = java.lang.String.format(Locale.ROOT, "%.1f", if (v.isFinite()) maxOf(0.0, v) else 0.0)
        return if (en) s else s.replace('.', ',')
    }

    // MARK: - El día en la estación

    /** Un día en una estación: plano, bajadas, remontes y ruta. */
    data class Dia(
        val estacionId: String, val estacion: String,
        val mapa: String?, val texto: String?,
        val bajadas: List<Bajada>, val remontes: List<Remonte>,
        val kmPistas: Double?, val ruta: List<Pair<Double, Double>>, val atribucion: String?,
    )

    /** Un remonte cogido ese día. */
    data class Remonte(val nombre: String, val clase: String?, val veces: Int)
    data class Bajada(
        val nombre: String, val color: String?,
        val veces: Int, val km: Double,
        /** Lo que bajaste en vertical por ella ese día, null si no se midió. */
        val desnivelM: Double?,
    )

    /** Lee un día; null si falta la estación o su id. */
    fun dia(e: JsonObject?): Dia? {
        e ?: return null
        val estacion = e.o("estacion") ?: return null
        val id = estacion.s("id") ?: return null
        val bajadas = e.objs("bajadas").mapNotNull { b ->
            val nombre = b.s("nombre") ?: return@mapNotNull null
            val color = b.s("color")
            // veces is truncated from a double, and a bajada without it is dropped. A missing km
            // reads as 0.
            val veces = b.d("veces")?.toInt() ?: return@mapNotNull null
            Bajada(nombre, color, veces, b.d("km") ?: 0.0, b.d("desnivelM"))
        }
        val remontes = e.objs("remontes").mapNotNull { r ->
            val nombre = r.s("nombre") ?: return@mapNotNull null
            val clase = r.s("clase")
            val veces = r.d("veces")?.toInt() ?: return@mapNotNull null
            Remonte(nombre, clase, veces)
        }
        val ruta = e.a("ruta").mapNotNull { el ->
            val par = el as? JsonArray ?: return@mapNotNull null
            val nums = par.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
            // The first two numeric items of each pair are taken, and pairs with fewer are
            // dropped.
            if (nums.size >= 2 && nums[0].isFinite() && nums[1].isFinite()) nums[0] to nums[1] else null
        }
        return Dia(
            id, estacion.s("nombre") ?: id, e.s("mapa"), e.s("texto"),
            bajadas, remontes, e.d("kmPistas"), ruta, e.s("atribucion"),
        )
    }

    /** Una bajada como "×3 · 2,3 km · −418 m". */
    fun lineaBajada(b: Bajada, millas: Boolean, en: Boolean): String {
        val km = if (millas) b.km * 1000 / SalidaGps.M_POR_MI else b.km
        // One decimal below 10, none from 10 up.
        val partes = mutableListOf("×" + b.veces, EsquiPlano3DFichaLogica.decimal(km, if (km < 10) 1 else 0, en) + " " + unidadDistancia(millas))
        val d = b.desnivelM
        // The drop is only shown from 1 m. In feet, 418 m shows as 1371 ft.
        if (d != null && d >= 1) partes += "−" + EsquiPlano3DFichaLogica.entero(if (millas) d * 3.28084 else d, en) + " " + (if (millas) "ft" else "m")
        return partes.joinToString(" · ")
    }

    /** "5,9 km en pistas". */
    fun kmEnPistas(km: Double, millas: Boolean, en: Boolean): String {
        val d = if (millas) km * 1000 / SalidaGps.M_POR_MI else km
        return java.lang.String.format(Locale.ROOT, EsquiGrabacionTextos.t(en, "%s %s en pistas"), EsquiPlano3DFichaLogica.decimal(d, 1, en), unidadDistancia(millas))
    }

    /** Nombre de la bajada con su color traducido entre paréntesis, si lo tiene. */
    fun nombreConColor(b: Bajada, en: Boolean): String =
        b.nombre + (b.color?.let { " (" + EsquiGrabacionTextos.t(en, it) + ")" } ?: "")

    /** Que un día admita repetición: ruta de al menos dos puntos y estación con plano 3D. */
    fun conRepeticion(d: Dia): Boolean = d.ruta.size >= 2 && EsquiPlano3DLogica.tienePlano3D(d.estacionId)

    /** Redondea [x] a [dec] decimales. */
    fun redondear(x: Double, dec: Int): Double { var p = 1.0; repeat(dec) { p *= 10 }; return (x * p).roundToLong() / p }

    private fun redondearEntero(x: Double): Int = x.roundToInt()

    /** Velocidad máxima del GPS, sin contar lo que parece remonte (subir más de 15 m en los
     *  últimos 30 s). */
    class VelMaxGps(maxInicial: Double = 0.0) {
        var enRemonte = false; private set
        var maxMs = maxInicial; private set
        private val alturas = ArrayDeque<Pair<Double, Double>>()

        // Altitudes with precision of 20 m or worse and speeds with precision of 3 m/s or worse
        // are ignored.
        fun lectura(t: Double, alt: Double?, precisionAlt: Double?, vel: Double?, precisionVel: Double?) {
            if (!t.isFinite()) return
            if (alt != null && alt.isFinite() && precisionAlt != null && precisionAlt >= 0 && precisionAlt < 20) {
                alturas.addLast(t to alt)
                // Only readings within 30 s of the newest one stay in the window.
                while (alturas.isNotEmpty() && t - alturas.first().first > 30) alturas.removeFirst()
            }
            val primera = alturas.firstOrNull()
            val ultima = alturas.lastOrNull()
            // enRemonte is only re-evaluated once the window spans at least 15 s. Until then the
            // previous state holds.
            if (primera != null && ultima != null && ultima.first - primera.first >= 15) {
                enRemonte = ultima.second - primera.second > 15
            }
            // Speeds never raise the maximum while enRemonte is set.
            if (!enRemonte && vel != null && vel.isFinite() && vel >= 0 && vel <= VEL_MAX_MS &&
                precisionVel != null && precisionVel >= 0 && precisionVel < 3
            ) {
                maxMs = maxOf(maxMs, vel)
            }
        }
    }
}
