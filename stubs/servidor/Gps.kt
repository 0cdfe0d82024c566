// Servidor de prueba: los deportes con GPS (correr, bici, andar). Guarda las salidas subidas y de
// ellas saca el historial, los tiempos y las marcas; lleva el plan en curso, las rutas guardadas y
// sus votos, y hace de router de calles (una línea por los puntos pedidos, como OSRM).
// Claves las que leen GpsGrabadora, CorrerHistorial, CorrerPlanes, CorrerRutas, GuardarRuta y
// VotarRutaDestacada.
package com.belradex.fitxo.servidor

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/** Distancias de las marcas y los tiempos: 1 km, 5 km, 10 km, media y maratón. */
private val MARCAS = listOf(1000 to "1 km", 5000 to "5 km", 10000 to "10 km", 21097 to "Media", 42195 to "Maratón")

internal fun Servidor.gps() {
    // Las rutas que se pueden seguir: las de la semilla y las que se van guardando.
    val rutas = (semilla["rutasGps"] as? JsonArray).orEmpty().map { it as JsonObject }.toMutableList()
    // Votos por ruta: usuario → 1 | -1.
    val votos = mutableMapOf<String, MutableMap<String, Int>>()
    val planes = (semilla["planesGps"] as? JsonArray).orEmpty().map { it as JsonObject }
    var siguienteId = 1

    fun Usuario.salidas() = datos.getOrPut("gps.salidas") { mutableListOf<JsonObject>() } as MutableList<JsonObject>
    fun Usuario.planGps() = datos["gps.plan"] as? MutableMap<String, Any>
    fun Usuario.millas() = (perfil["unidades"] as? JsonObject)?.s("distancia") == "mi"

    fun conVotos(r: JsonObject, yo: Usuario): JsonObject {
        val v = votos[r.s("id")].orEmpty()
        return JsonObject(r + mapOf(
            "arriba" to JsonPrimitive(v.values.count { it > 0 }),
            "abajo" to JsonPrimitive(v.values.count { it < 0 }),
            "mio" to JsonPrimitive(v[yo.id] ?: 0),
        ))
    }

    fun enCurso(yo: Usuario): JsonObject? {
        val estado = yo.planGps() ?: return null
        val plan = planes.firstOrNull { it.s("id") == estado["id"] } ?: return null
        val sesiones = (plan["sesiones"] as? JsonArray).orEmpty().map { it as JsonObject }
        val hechas = estado["hechas"] as Int
        val sig = sesiones.getOrNull(hechas)
        return JsonObject(plan - "sesiones" - "detalle" + obj(
            "hechas" to hechas, "total" to sesiones.size, "terminado" to (hechas >= sesiones.size),
            "sesion" to sig?.s("titulo"), "hoyTexto" to sig?.s("nombre"),
            "siguiente" to sig?.let { JsonObject(it + obj("n" to hechas + 1)) },
        ))
    }

    /** Mejor tiempo (s) en cada distancia de las salidas del tipo, con la salida donde se hizo. */
    fun marcas(yo: Usuario, tipo: String): Map<Int, Pair<Int, String>> = buildMap {
        for ((m, _) in MARCAS) {
            val km = m / 1000
            yo.salidas().filter { it.s("tipo") == tipo }.mapNotNull { s ->
                val splits = (s["splits"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
                val dist = (s["distanciaM"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
                val seg = (s["segundos"] as? JsonPrimitive)?.intOrNull ?: 0
                val t = when {
                    km in 1..10 && splits.size >= km -> splits.windowed(km).minOf { it.sum() }
                    dist >= m && seg > 0 -> seg * m / dist
                    else -> return@mapNotNull null
                }
                t.roundToInt() to s.s("id")!!
            }.minByOrNull { it.first }?.let { put(m, it) }
        }
    }

    post("api/movil/gps") { p ->
        val yo = p.yo
        when (val accion = p.s("accion")) {
            null -> {
                val tipo = p.s("tipo") ?: return@post fallo(400, if (p.en) "Missing the sport." else "Falta el deporte.")
                if (p.s("inicio") == null) return@post fallo(400, if (p.en) "Missing the start." else "Falta el inicio.")
                val id = "g${siguienteId++}"
                yo.salidas() += JsonObject(p.json + obj("id" to id))
                // También al historial de entrenos (datos["entrenos"], el de la sesión y Entrenar).
                val m = p.json.d("distanciaM") ?: 0.0
                val seg = p.json.d("segundos")?.toInt() ?: 0
                @Suppress("UNCHECKED_CAST")
                (yo.datos.getOrPut("entrenos") { mutableListOf<JsonObject>() } as MutableList<JsonObject>) += obj(
                    "id" to id, "fecha" to p.s("inicio"), "deporte" to tipo, "duracionMin" to seg / 60,
                    "nombre" to when (tipo) { "bici" -> if (p.en) "Ride" else "Bici"; "andar" -> if (p.en) "Walk" else "Paseo"; else -> if (p.en) "Run" else "Carrera" },
                    "icono" to when (tipo) { "bici" -> "figure.outdoor.cycle"; "andar" -> "figure.walk"; else -> "figure.run" },
                    "linea" to String.format(Locale.US, "%.2f km", m / 1000).let { if (p.en) it else it.replace('.', ',') },
                    "distanciaM" to m, "segundos" to seg,
                )
                // Una sesión del plan cumplida hace avanzar el plan en curso.
                val plan = yo.planGps()
                if (p.json.texto("plan") == "true" && plan != null && p.s("planId") == plan["id"]) {
                    val total = (planes.first { it.s("id") == plan["id"] }["sesiones"] as JsonArray).size
                    plan["hechas"] = minOf(total, plan["hechas"] as Int + 1)
                }
                ok("sesionId" to id)
            }
            "planes" -> {
                val tipo = p.s("tipo") ?: "correr"
                val fcMax = (yo.perfil["nacimiento"] as? JsonPrimitive)?.content?.take(4)?.toIntOrNull()
                    ?.let { 220 - (LocalDate.now().year - it) }
                ok(
                    "enCurso" to enCurso(yo),
                    "planes" to JsonArray(if (tipo == "correr") planes.map { JsonObject(it - "sesiones") } else emptyList()),
                    "marcas" to JsonObject(marcas(yo, tipo).map { (m, t) -> m.toString() to JsonPrimitive(t.first) }.toMap()),
                    "zonas" to fcMax?.let { obj("fcMax" to it, "reposo" to ((yo.perfil["fcReposo"] as? JsonPrimitive)?.doubleOrNull ?: 60.0)) },
                )
            }
            "plan" -> {
                val id = p.s("id")
                if (id == null) {
                    yo.datos.remove("gps.plan")
                    return@post ok("ok" to true)
                }
                if (planes.none { it.s("id") == id }) return@post fallo(404, if (p.en) "That plan doesn't exist." else "Ese plan no existe.")
                yo.datos["gps.plan"] = mutableMapOf<String, Any>("id" to id, "hechas" to 0)
                ok("ok" to true, "enCurso" to enCurso(yo))
            }
            "planificada" -> {
                val puntos = puntosDe(p.json["puntos"])
                if (puntos.size < 2) return@post fallo(400, if (p.en) "A route needs at least two points." else "Una ruta necesita al menos dos puntos.")
                val ruta = obj(
                    "id" to "r${siguienteId++}", "nombre" to (p.s("nombre") ?: "Mi ruta"), "deporte" to (p.s("tipo") ?: "correr"),
                    "km" to (metros(puntos) / 100).roundToInt() / 10.0, "puntos" to pares(puntos),
                    "vuelta" to (p.json["vuelta"] as? JsonPrimitive)?.intOrNull, "autor" to ((yo.perfil["nombre"] as? JsonPrimitive)?.content),
                    "dueno" to yo.id,
                )
                rutas += ruta
                ok("ruta" to JsonObject(ruta - "dueno"))
            }
            // Las del día de esquí las lleva su área.
            else -> accionesGps[accion]?.invoke(p) ?: fallo(400, "Acción desconocida: $accion")
        }
    }

    get("api/movil/gps") { p ->
        val yo = p.yo
        val en = p.en
        val mi = yo.millas()
        val unidad = if (mi) 1609.344 else 1000.0
        fun num(x: Double, d: Int) = String.format(Locale.US, "%.${d}f", x).let { if (en) it else it.replace('.', ',') }
        fun reloj(s: Int) = if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
        when {
            p.q("historial") != null -> {
                val tipo = p.q("tipo") ?: "correr"
                val mias = yo.salidas().filter { it.s("tipo") == tipo }.sortedByDescending { it.s("inicio") }
                val fechas = DateTimeFormatter.ofPattern(if (en) "EEEE, MMM d" else "EEEE d 'de' MMMM", if (en) Locale.ENGLISH else Locale("es"))
                fun m(s: JsonObject) = (s["distanciaM"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
                fun t(s: JsonObject) = (s["segundos"] as? JsonPrimitive)?.intOrNull ?: 0
                fun dia(s: JsonObject) = Instant.parse(s.s("inicio")).atZone(ZoneId.systemDefault()).toLocalDate()
                fun ritmo(m: Double, t: Int) = if (tipo == "bici") num(if (t > 0) m / t * 3.6 * 1000 / unidad else 0.0, 1) + if (mi) " mph" else " km/h"
                    else (if (m > 0) reloj((t / (m / unidad)).roundToInt()) else "–:––") + if (mi) " /mi" else " /km"
                val salidas = mias.map { s ->
                    val kcal = (m(s) / 1000 * 65 * when (tipo) { "bici" -> 0.35; "andar" -> 0.75; else -> 1.0 }).roundToInt()
                    obj(
                        "id" to s.s("id"), "fecha" to dia(s).format(fechas), "km" to num(m(s) / unidad, 2), "tiempo" to reloj(t(s)),
                        "ritmo" to ritmo(m(s), t(s)), "kcal" to kcal,
                        "puntos" to pares((s["puntos"] as? JsonArray).orEmpty().mapNotNull { par(it) }),
                    )
                }
                // Las 12 últimas semanas, de lunes a domingo, la más reciente al final.
                val lunes = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val semanas = (11 downTo 0).map { k ->
                    val desde = lunes.minusWeeks(k.toLong())
                    val km = mias.filter { val d = dia(it); !d.isBefore(desde) && d.isBefore(desde.plusWeeks(1)) }.sumOf { m(it) } / unidad
                    obj("km" to km, "texto" to if (km > 0) num(km, 0) else "", "etiqueta" to "${desde.dayOfMonth}/${desde.monthValue}")
                }
                val total = mias.sumOf { m(it) }
                val tiempo = mias.sumOf { t(it) }
                val notas = listOfNotNull(
                    mias.maxByOrNull { m(it) }?.let { (if (en) "Longest: " else "La más larga: ") + num(m(it) / unidad, 1) + if (mi) " mi" else " km" },
                    marcas(yo, tipo)[1000]?.let { (if (en) "Best km: " else "Mejor km: ") + reloj(it.first) },
                )
                val recientes = mias.filter { ChronoUnit.WEEKS.between(dia(it), LocalDate.now()) < 12 }
                ok(
                    "salidas" to JsonArray(salidas),
                    "carrera" to obj(
                        "km" to num(recientes.sumOf { m(it) } / unidad, 1), "sesiones" to recientes.size,
                        "ritmo" to ritmo(total, tiempo).substringBefore(' '),
                        "tiempo" to if (tiempo > 0) reloj(recientes.sumOf { t(it) }) else null,
                        "semanas" to JsonArray(semanas), "notas" to JsonArray(notas.map { JsonPrimitive(it) }),
                    ).takeIf { tipo == "correr" },
                )
            }
            p.q("tiempos") != null -> {
                val mejores = marcas(yo, "correr")
                ok("pagina" to obj(
                    "titulo" to if (en) "Your times" else "Tus tiempos",
                    "subtitulo" to if (en) "Best time at each distance, from your runs." else "Tu mejor tiempo en cada distancia, de tus carreras.",
                    "filas" to JsonArray(MARCAS.mapNotNull { (m, nombre) ->
                        mejores[m]?.let { (s, id) -> obj("texto" to if (en && nombre == "Maratón") "Marathon" else if (en && nombre == "Media") "Half" else nombre, "valor" to reloj(s), "ruta" to "/entrenar/sesion/$id") }
                    }),
                    "vacio" to if (en) "Run at least 1 km and your times show up here." else "Corre al menos 1 km y aquí saldrán tus tiempos.",
                ))
            }
            else -> fallo(400, "¿Historial o tiempos?")
        }
    }

    post("api/movil/rutas-destacadas") { p ->
        val yo = p.yo
        when (p.s("accion")) {
            "lista" -> {
                val deporte = p.s("deporte") ?: "correr"
                val ciudades = (semilla["ciudadesGps"] as? JsonArray).orEmpty().map { it as JsonObject }
                val donde = p.s("donde")
                val centro = ciudades.firstOrNull { it.s("clave") == donde }?.let { c -> c.d("lat")!! to c.d("lon")!! }
                    ?: p.json.d("lat")?.let { la -> p.json.d("lon")?.let { la to it } }
                val lista = rutas.filter { r ->
                    val km = r.d("km") ?: 0.0
                    val pts = puntosDe(r["puntos"])
                    r.s("deporte") == deporte &&
                        when (p.s("distancia")) { "corta" -> km <= 5; "media" -> km > 5 && km <= 15; "larga" -> km > 15; else -> true } &&
                        when (p.s("tipo")) {
                            "circular" -> pts.size > 2 && metros(listOf(pts.first(), pts.last())) < 200
                            "idaVuelta" -> r["vuelta"] != null
                            else -> true
                        } && (centro == null || donde == "cerca" || metros(listOf(centro, pts.first())) < 30_000)
                }.sortedBy { r -> centro?.let { metros(listOf(it, puntosDe(r["puntos"]).first())) } ?: 0.0 }
                val pagina = (p.json.d("pagina") ?: 1.0).toInt().coerceAtLeast(1)
                val trozo = lista.drop((pagina - 1) * 20).take(20)
                ok(
                    "rutas" to JsonArray(trozo.map { JsonObject(conVotos(it, yo) - "dueno") }),
                    "hayMas" to (lista.size > pagina * 20),
                    "recibidas" to JsonArray(emptyList()),
                    "ciudades" to JsonArray(ciudades),
                )
            }
            "votar" -> {
                val id = p.s("ruta")
                val r = rutas.firstOrNull { it.s("id") == id } ?: return@post fallo(404, if (p.en) "That route doesn't exist." else "Esa ruta no existe.")
                val voto = p.json.d("voto")?.toInt() ?: 0
                val v = votos.getOrPut(id!!) { mutableMapOf() }
                if (voto == 0) v.remove(yo.id) else v[yo.id] = voto.coerceIn(-1, 1)
                val con = conVotos(r, yo)
                ok("arriba" to con["arriba"], "abajo" to con["abajo"], "mio" to con["mio"])
            }
            else -> fallo(400, "Acción desconocida: ${p.s("accion")}")
        }
    }

    // El router de calles: /routed-foot/route/v1/foot/lon,lat;lon,lat (y routed-bike), sin sesión.
    for (perfil in listOf("routed-foot/route/v1/foot", "routed-bike/route/v1/bike")) {
        get("$perfil/*", sesion = false) { p ->
            val extremos = p.resto.trim('/').split(';').map { par ->
                par.split(',').mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 2 } ?: return@get fallo(400, "InvalidQuery", "code" to "InvalidQuery")
            }
            // Only exactly two lon,lat pairs are accepted, so a request with stops in between gets
            // InvalidQuery here. The OSRM route service takes two or more coordinates and routes
            // through every one of them.
            if (extremos.size != 2) return@get fallo(400, "InvalidQuery", "code" to "InvalidQuery")
            val (a, b) = extremos
            // Por las calles de prueba: de A al punto medio desplazado un poco y de ahí a B.
            val medio = listOf((a[0] + b[0]) / 2 + 0.0005, (a[1] + b[1]) / 2)
            val linea = listOf(a, medio, b).map { JsonArray(it.map { x -> JsonPrimitive(x) }) }
            // The reply holds one route whose geometry is a GeoJSON LineString of three points:
            // the start, the midpoint shifted 0.0005 in longitude, and the end. It has no
            // distance, duration, legs or waypoints. Real OSRM follows the street network and
            // returns those fields. It also encodes the geometry as a polyline unless
            // geometries=geojson is requested.
            ok("code" to "Ok", "routes" to JsonArray(listOf(obj("geometry" to obj("type" to "LineString", "coordinates" to JsonArray(linea))))))
        }
    }
}

private fun JsonObject.d(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull

private fun par(e: JsonElement): Pair<Double, Double>? {
    val a = e as? JsonArray ?: return null
    val la = (a.getOrNull(0) as? JsonPrimitive)?.doubleOrNull ?: return null
    val lo = (a.getOrNull(1) as? JsonPrimitive)?.doubleOrNull ?: return null
    return la to lo
}

private fun puntosDe(e: JsonElement?): List<Pair<Double, Double>> = (e as? JsonArray).orEmpty().mapNotNull { par(it) }

private fun pares(p: List<Pair<Double, Double>>) = JsonArray(p.map { JsonArray(listOf(JsonPrimitive(it.first), JsonPrimitive(it.second))) })

/** Metros a lo largo de los puntos (haversine). */
private fun metros(p: List<Pair<Double, Double>>): Double = p.zipWithNext().sumOf { (a, b) ->
    val r = Math.toRadians(1.0)
    val h = sin((b.first - a.first) * r / 2).let { it * it } +
        cos(a.first * r) * cos(b.first * r) * sin((b.second - a.second) * r / 2).let { it * it }
    2 * 6_371_000 * asin(sqrt(h))
}
