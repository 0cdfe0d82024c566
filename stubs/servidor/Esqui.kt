// Servidor de prueba: el esquí. Las estaciones, sus pistas y remontes y su directorio salen de
// "esqui" en semilla.json; de ahí se calculan la ficha, el mapa de pistas, la meteo, el parte, la
// información y la guía. Guarda por usuario la estación, los votos, las marcas, los favoritos, las
// propuestas y los días grabados, y de los días saca las pistas bajadas, la clasificación y las
// estadísticas. También hace de página del plano 3D y de su paquete sin conexión.
package com.belradex.fitxo.servidor

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

private val MADRID = ZoneId.of("Europe/Madrid")
private val HEX = mapOf("verde" to "#1FA34A", "azul" to "#1E7FD8", "roja" to "#E02424", "negra" to "#1A1A1A")
private val PLURAL = mapOf("verde" to "Verdes", "azul" to "Azules", "roja" to "Rojas", "negra" to "Negras")
private val DIFICULTAD = mapOf("verde" to "Muy fácil", "azul" to "Fácil", "roja" to "Difícil", "negra" to "Muy difícil")
private val TIPO_REMONTE = mapOf("telecabina" to "Telecabina", "telesilla" to "Telesilla", "telesqui" to "Telesquí")
/** Un JPEG mínimo para los planos, las teselas y las fotos. */
private val JPEG = byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70, 73, 70, 0, 1, 1, 0, 0, 1, 0, 1, 0, 0, -1, -39)

private fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    else -> JsonPrimitive(v.toString())
}
private fun arr(xs: Iterable<Any?>) = JsonArray(xs.map(::el))
private fun JsonObject.lista(k: String) = (this[k] as? JsonArray).orEmpty().map { it as JsonObject }
private fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.si(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull == true
private fun JsonObject.textos(k: String) = (this[k] as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
private fun JsonObject.puntos() = (this["puntos"] as JsonArray).map { (it as JsonArray).map { n -> (n as JsonPrimitive).doubleOrNull!! } }
private fun JsonObject.par(k: String) = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
private fun JsonObject.mas(vararg pares: Pair<String, Any?>) = JsonObject(this + obj(*pares))

private fun metros(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
    val r = Math.toRadians(la2 - la1); val s = Math.toRadians(lo2 - lo1)
    val a = sin(r / 2) * sin(r / 2) + cos(Math.toRadians(la1)) * cos(Math.toRadians(la2)) * sin(s / 2) * sin(s / 2)
    return 2 * 6_371_000 * asin(sqrt(a))
}
private fun largo(ps: List<List<Double>>) = ps.zipWithNext().sumOf { (a, b) -> metros(a[0], a[1], b[0], b[1]) }
/** Distancia de un punto a una línea, tomando sus vértices y los puntos medios de cada tramo. */
private fun cerca(lat: Double, lon: Double, ps: List<List<Double>>) =
    (ps + ps.zipWithNext().map { (a, b) -> listOf((a[0] + b[0]) / 2, (a[1] + b[1]) / 2) }).minOf { metros(lat, lon, it[0], it[1]) }
private fun redondo(x: Double, d: Int = 1): Double { var f = 1.0; repeat(d) { f *= 10 }; return (x * f).roundToInt() / f }

internal fun Servidor.esqui() {
    val e = semilla["esqui"] as JsonObject
    val estaciones = e.lista("estaciones")
    fun estacion(id: String?) = estaciones.firstOrNull { it.s("id") == id }
    fun abierta(est: JsonObject) = !est.si("pronto")
    fun lineas(est: JsonObject) = est.lista("pistas").map { it to false } + est.lista("remontes").map { it to true }

    // Estado de todos: votos y marcas del directorio, fotos subidas, el registro de fichas y lo pedido.
    val votosDir = mutableMapOf<String, MutableMap<String, Int>>()
    val fotos = mutableMapOf<String, MutableList<Pair<String, String>>>()
    val fichas = mutableListOf<JsonObject>()
    val solicitudes = mutableListOf<String>()
    var siguiente = 1

    @Suppress("UNCHECKED_CAST")
    fun <T> Usuario.de(k: String, nuevo: () -> T): T = datos.getOrPut("esqui.$k") { nuevo() as Any } as T
    fun Usuario.votadas() = de("votadas") { mutableSetOf<String>() }
    fun Usuario.marcas(que: String) = de("marcas.$que") { mutableSetOf<String>() }
    fun Usuario.favoritos() = de("favoritos") { mutableSetOf<String>() }
    fun Usuario.propuestas() = de("propuestas") { mutableListOf<JsonObject>() }
    fun Usuario.dias() = de("dias") { mutableListOf<JsonObject>() }
    fun <T> en(p: Peticion, es: T, ing: T) = if (p.en) ing else es
    fun hoy() = LocalDate.now(MADRID)

    // ── Los días grabados: qué pistas y remontes se cogieron ──

    /** Cada punto se asigna a la línea más cercana (a menos de 80 m); cada tramo seguido sobre una misma línea es una vez. */
    fun calcularDia(puntos: List<List<Double>>): JsonObject? {
        if (puntos.size < 2) return null
        val est = estaciones.filter(::abierta).minByOrNull { s -> s.par("bbox")!!.let { b -> metros(puntos[0][0], puntos[0][1], (b[0] + b[2]) / 2, (b[1] + b[3]) / 2) } } ?: return null
        val todas = lineas(est)
        val tramos = mutableListOf<Pair<JsonObject, Boolean>>()
        var kmPistas = 0.0
        var anterior: List<Double>? = null
        for (p in puntos) {
            val l = todas.minByOrNull { cerca(p[0], p[1], it.first.puntos()) }?.takeIf { cerca(p[0], p[1], it.first.puntos()) < 80 }
            if (l != null && tramos.lastOrNull()?.first != l.first) tramos += l
            if (l != null && !l.second) anterior?.let { kmPistas += metros(it[0], it[1], p[0], p[1]) / 1000 }
            anterior = p
        }
        fun veces(remonte: Boolean) = tramos.filter { it.second == remonte }.groupingBy { it.first }.eachCount()
        return obj(
            "estacion" to obj("id" to est.s("id"), "nombre" to est.s("nombre")),
            "mapa" to "api/movil/pistas?estacion=${est.s("id")}", "kmPistas" to redondo(kmPistas, 2),
            "nBajadas" to tramos.count { !it.second },
            "bajadas" to JsonArray(veces(false).map { (l, n) -> obj("id" to l.s("id"), "nombre" to l.s("nombre"), "color" to l.s("color"), "veces" to n, "km" to redondo(largo(l.puntos()) / 1000 * n, 2)) }),
            "remontes" to JsonArray(veces(true).map { (l, n) -> obj("id" to l.s("id"), "nombre" to l.s("nombre"), "clase" to l.s("tipo"), "veces" to n) }),
            "ruta" to JsonArray(puntos.map { arr(listOf(it[0], it[1])) }),
            "atribucion" to "© colaboradores de OpenStreetMap",
        )
    }

    /** Veces que el usuario ha bajado cada pista (o cogido cada remonte), y en cuántos días. */
    fun tuyo(yo: Usuario?, id: String): Pair<Int, Int>? {
        val dias = yo?.dias().orEmpty().mapNotNull { d ->
            ((d["esqui"] as JsonObject).lista("bajadas") + (d["esqui"] as JsonObject).lista("remontes"))
                .firstOrNull { it.s("id") == id }?.num("veces")?.toInt()
        }
        return if (dias.isEmpty()) null else dias.sum() to dias.size
    }

    // Las acciones del día de esquí en POST api/movil/gps (las reparte el área GPS).
    val accionesDia = mutableMapOf<String, Manejador>()
    accionesDia["actividad"] = { p ->
        val puntos = (p.json["puntos"] as? JsonArray).orEmpty().mapNotNull { x ->
            (x as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }?.takeIf { it.size >= 2 }
        }
        when {
            p.s("inicio") == null || p.s("fin") == null -> fallo(400, en(p, "Falta el inicio o el fin.", "Missing the start or the end."))
            else -> {
                val id = "esqui${siguiente++}"
                val dia = calcularDia(puntos) ?: obj("estacion" to obj("id" to "", "nombre" to ""), "bajadas" to JsonArray(emptyList()), "remontes" to JsonArray(emptyList()))
                p.yo.dias() += p.json.mas("id" to id, "esqui" to dia)
                // También al historial de entrenos, del que sale la sesión (GET api/movil/sesion?id=).
                val seg = p.json.num("segundos")?.toInt() ?: 0
                @Suppress("UNCHECKED_CAST")
                (p.yo.datos.getOrPut("entrenos") { mutableListOf<JsonObject>() } as MutableList<JsonObject>) += obj(
                    "id" to id, "fecha" to p.s("inicio"), "deporte" to "esqui", "nombre" to en(p, "Esquí", "Skiing"), "icono" to "figure.skiing.downhill",
                    "duracionMin" to seg / 60, "segundos" to seg, "distanciaM" to p.json.num("distanciaM"),
                    "linea" to "${dia.num("kmPistas") ?: 0.0} km " + en(p, "en pistas", "skied"),
                    "esqui" to dia.mas("velMaxKmh" to p.json.num("velMaxKmh"), "desnivelM" to p.json.num("desnivelM"), "bajadaM" to p.json.num("bajadaM"),
                        "texto" to en(p, "Día de esquí", "Ski day")),
                )
                ok("sesionId" to id)
            }
        }
    }
    accionesDia["esquiDescartado"] = { p -> p.yo.de("descartados") { mutableListOf<String>() } += p.s("inicio").orEmpty(); ok("ok" to true) }
    accionesGps += accionesDia

    // ── Portada, mi estación, votos y solicitudes ──

    fun cifras(est: JsonObject) = if (!abierta(est)) null else
        "${est.lista("pistas").size} pistas · ${redondo(est.lista("pistas").sumOf { largo(it.puntos()) } / 1000)} km"
    fun ficha(id: String) = "api/movil/esqui/estacion?id=$id"

    fun portada(p: Peticion): JsonObject {
        val yo = p.yo
        val mia = estacion(yo.datos["esqui.mia"] as? String)
        val lat = p.q("lat")?.toDoubleOrNull(); val lon = p.q("lon")?.toDoubleOrNull()
        val sugerencia = if (lat == null || lon == null || mia != null) null else estaciones.filter(::abierta).firstOrNull { s ->
            s.par("bbox")!!.let { b -> lat in b[0] - 0.3..b[2] + 0.3 && lon in b[1] - 0.3..b[3] + 0.3 }
        }
        val principal = mia ?: estaciones.first(::abierta)
        return obj(
            "disponible" to true,
            "estacion" to obj("id" to principal.s("id"), "nombre" to principal.s("nombre"), "mapa" to "api/movil/esqui/plano/${principal.s("id")}/portada", "texto" to principal.s("zona")),
            "ficha" to mia?.let { ficha(it.s("id")!!) },
            "estaciones" to JsonArray(estaciones.map { s ->
                obj("id" to s.s("id"), "nombre" to s.s("nombre"), "zona" to s.s("zona"), "emoji" to s.s("emoji"), "web" to s.s("web"),
                    "cifras" to cifras(s), "pronto" to !abierta(s), "etiqueta" to if (abierta(s)) null else en(p, "Próximamente", "Coming soon"),
                    "ficha" to if (abierta(s)) ficha(s.s("id")!!) else null, "votada" to if (abierta(s)) null else s.s("id") in yo.votadas())
            }),
            "miEstacion" to (mia?.let { obj("id" to it.s("id"), "nombre" to it.s("nombre")) } ?: JsonNull),
            "sugerencia" to sugerencia?.let { obj("id" to it.s("id"), "nombre" to it.s("nombre")) },
            "solicitar" to true,
        )
    }
    get("api/movil/esqui") { p -> ok(portada(p)) }
    post("api/movil/esqui/mi-estacion") { p ->
        val id = p.s("id")
        val est = id?.let { estacion(it) }
        if (id != null && (est == null || !abierta(est))) return@post fallo(404, en(p, "Esa estación no está.", "That resort isn't available."))
        if (est == null) p.yo.datos.remove("esqui.mia") else p.yo.datos["esqui.mia"] = id!!
        ok("miEstacion" to (est?.let { obj("id" to it.s("id"), "nombre" to it.s("nombre")) } ?: JsonNull))
    }
    post("api/movil/esqui/votos") { p ->
        val id = p.s("estacion") ?: return@post fallo(400, en(p, "Falta la estación.", "Missing the resort."))
        if (estacion(id) == null) return@post fallo(404, en(p, "Esa estación no está.", "That resort isn't available."))
        if (p.json.si("votar")) p.yo.votadas() += id else p.yo.votadas() -= id
        ok("votada" to (id in p.yo.votadas()))
    }
    post("api/movil/esqui/solicitud") { p ->
        val nombre = p.s("nombre").orEmpty().trim()
        if (nombre.length < 2) return@post fallo(400, en(p, "Escribe el nombre de la estación.", "Type the resort's name."), "ok" to false)
        solicitudes += nombre
        ok("ok" to true, "texto" to en(p, "Hemos guardado «$nombre». ¡Gracias!", "We've saved “$nombre”. Thank you!"))
    }

    // ── La ficha de la estación y su mapa de pistas ──

    fun fichaDe(est: JsonObject, yo: Usuario?, p: Peticion): JsonObject {
        val id = est.s("id")!!
        val pistas = est.lista("pistas"); val remontes = est.lista("remontes")
        val b = est.par("bbox")!!
        fun arranque(l: JsonObject) = l.puntos().first()
        fun fin(l: JsonObject) = l.puntos().last()
        fun junto(a: List<Double>, c: List<Double>) = metros(a[0], a[1], c[0], c[1]) < 40
        return obj(
            "disponible" to true, "id" to id, "nombre" to est.s("nombre"), "bbox" to arr(b), "version" to "1",
            "mapa" to "api/movil/pistas?estacion=$id", "atribucion" to "© colaboradores de OpenStreetMap",
            "plano" to obj("fuente" to "Cetursa", "fecha" to "2025-12-01", "url" to "https://sierranevada.es/plano.pdf"),
            "cotas" to obj("fuente" to "Copernicus"), "cotasPendientes" to false,
            "resumen" to obj(
                "kmPistas" to redondo(pistas.sumOf { largo(it.puntos()) } / 1000), "pistas" to pistas.size, "remontes" to remontes.size,
                "porColor" to JsonArray(HEX.keys.filter { c -> pistas.any { it.s("color") == c } }.map { c ->
                    obj("color" to c, "nombre" to c, "plural" to PLURAL[c], "dificultad" to DIFICULTAD[c], "hex" to HEX[c], "n" to pistas.count { it.s("color") == c })
                }),
                "cotaMax" to lineas(est).maxOf { (l, _) -> l.puntos().maxOf { it[2] } }, "cotaMin" to lineas(est).minOf { (l, _) -> l.puntos().minOf { it[2] } },
                "zonas" to JsonArray(pistas.map { it.s("zona") }.distinct().map { z ->
                    obj("nombre" to z, "pistas" to pistas.count { it.s("zona") == z }, "km" to redondo(pistas.filter { it.s("zona") == z }.sumOf { largo(it.puntos()) } / 1000))
                }),
            ),
            "pistas" to JsonArray(pistas.map { l ->
                val ps = l.puntos(); val c = l.s("color")
                val desnivel = ps.first()[2] - ps.last()[2]
                obj("id" to l.s("id"), "n" to l.s("n"), "nombre" to l.s("nombre"), "color" to c, "hex" to HEX[c], "colorNombre" to c?.replaceFirstChar { it.uppercase() },
                    "dificultad" to DIFICULTAD[c], "zona" to l.s("zona"), "oficial" to true, "longitudM" to largo(ps).roundToInt(), "desnivelM" to desnivel.roundToInt(),
                    "medidas" to "plano", "cotaSalida" to ps.first()[2], "cotaLlegada" to ps.last()[2], "pendientePct" to (100 * desnivel / largo(ps)).roundToInt(),
                    "lineas" to arr(listOf("l-" + l.s("id"))), "etiqueta" to arr(ps[ps.size / 2].take(2)),
                    "caja" to arr(listOf(ps.minOf { it[0] }, ps.minOf { it[1] }, ps.maxOf { it[0] }, ps.maxOf { it[1] })),
                    "llegar" to obj("remontes" to arr(remontes.filter { junto(fin(it), arranque(l)) }.map { it.s("id") }), "por" to arr(emptyList())),
                    "tuyo" to tuyo(yo, l.s("id")!!)?.let { (v, d) -> obj("veces" to v, "dias" to d) })
            }),
            "remontes" to JsonArray(remontes.map { l ->
                val ps = l.puntos()
                obj("id" to l.s("id"), "n" to l.s("n"), "nombre" to l.s("nombre"), "tipo" to l.s("tipo"), "tipoNombre" to TIPO_REMONTE[l.s("tipo")],
                    "sf" to if (l.s("tipo") == "telecabina") "cablecar.fill" else "chair.fill", "oficial" to true,
                    "desnivelM" to (ps.last()[2] - ps.first()[2]).roundToInt(), "longitudM" to largo(ps).roundToInt(), "cotaBase" to ps.first()[2], "cotaCima" to ps.last()[2],
                    "lineas" to arr(listOf("l-" + l.s("id"))), "pistas" to arr(pistas.filter { junto(arranque(it), fin(l)) }.map { it.s("id") }),
                    "base" to arr(ps.first().take(2)), "cima" to arr(ps.last().take(2)),
                    "tuyo" to tuyo(yo, l.s("id")!!)?.let { (v, _) -> obj("veces" to v) })
            }),
            "zonasFamilia" to JsonArray(pistas.filter { it.s("color") == "verde" }.map { l ->
                val ps = l.puntos()
                obj("id" to "zf-" + l.s("id"), "nombre" to l.s("zona"), "etiqueta" to en(p, "Zona de debutantes", "Beginners' area"),
                    "texto" to en(p, "Pistas suaves para empezar.", "Gentle runs to start."), "acceso" to en(p, "Desde la telecabina.", "From the gondola."),
                    "pistas" to arr(listOf(l.s("id"))), "punto" to arr(ps.first().take(2)),
                    "caja" to arr(listOf(ps.minOf { it[0] }, ps.minOf { it[1] }, ps.maxOf { it[0] } + 0.001, ps.maxOf { it[1] } + 0.001)))
            }),
            "enlaces" to JsonArray(listOf("meteo" to "Meteo", "estacion" to "La estación", "escuelas" to "Escuelas", "alquiler" to "Alquiler",
                "restaurantes" to "Restaurantes", "hoteles" to "Hoteles", "guia" to "Guía", "eventos" to "Eventos").map { (k, t) ->
                obj("id" to k, "titulo" to t, "url" to est.s("web"), "nativa" to true, "sf" to "info")
            }),
            "aparcamientos" to JsonArray(listOf(obj("id" to "ap-principal", "nombre" to "Parking principal", "clase" to "principal", "tipo" to "Cubierto",
                "punto" to arr(listOf(b[0] + (b[2] - b[0]) * 0.85, b[1] + (b[3] - b[1]) * 0.2)), "plazas" to 400))),
            "pueblo" to obj("nombre" to "Pradollano", "caja" to arr(listOf(37.088, -3.41, 37.102, -3.385))),
        )
    }
    get("api/movil/esqui/estacion") { p ->
        val est = estacion(p.q("id")) ?: return@get ok("disponible" to false, "texto" to en(p, "Esquí llegará pronto.", "Skiing is coming soon."))
        if (!abierta(est)) return@get ok("disponible" to false, "texto" to en(p, "Esquí llegará pronto.", "Skiing is coming soon."))
        ok(fichaDe(est, p.yo, p))
    }
    fun mapaPistas(est: JsonObject) = obj(
        "estacion" to obj("id" to est.s("id"), "nombre" to est.s("nombre"), "bbox" to arr(est.par("bbox")!!)),
        "atribucion" to "© colaboradores de OpenStreetMap",
        "features" to JsonArray(lineas(est).map { (l, remonte) ->
            obj("type" to "Feature", "geometry" to obj("type" to "LineString", "coordinates" to JsonArray(l.puntos().map { arr(listOf(it[1], it[0])) })),
                "properties" to obj("id" to "l-" + l.s("id"), "nombre" to l.s("nombre"), "tipo" to if (remonte) "remonte" else "pista",
                    "color" to l.s("color"), "hex" to l.s("color")?.let { HEX[it] }))
        }),
    )
    get("api/movil/pistas") { p ->
        val lat = p.q("lat")?.toDoubleOrNull(); val lon = p.q("lon")?.toDoubleOrNull()
        val est = estacion(p.q("estacion")) ?: if (lat != null && lon != null) estaciones.filter(::abierta).firstOrNull { s ->
            s.par("bbox")!!.let { b -> lat in b[0] - 0.03..b[2] + 0.03 && lon in b[1] - 0.03..b[3] + 0.03 }
        } else null
        if (est == null || !abierta(est)) return@get fallo(404, en(p, "No hay pistas aquí.", "No runs here."))
        ok(mapaPistas(est))
    }
    // Dónde estás ahora: la pista o el remonte más cerca del último punto, o fuera de pista.
    post("api/movil/pistas") { p ->
        val u = (p.json["puntos"] as? JsonArray)?.lastOrNull()?.let { x -> (x as JsonArray).map { (it as? JsonPrimitive)?.doubleOrNull } }
            ?: return@post fallo(400, en(p, "Faltan los puntos.", "Missing the points."))
        val (lat, lon) = u[0]!! to u[1]!!
        val l = estaciones.filter(::abierta).flatMap(::lineas).minByOrNull { cerca(lat, lon, it.first.puntos()) }
            ?.takeIf { cerca(lat, lon, it.first.puntos()) < 80 }
            ?: return@post ok("texto" to en(p, "Fuera de pista", "Off-piste"), "aqui" to JsonNull)
        ok("texto" to (if (l.second) "${TIPO_REMONTE[l.first.s("tipo")]} ${l.first.s("nombre")}" else "${l.first.s("n")} · ${l.first.s("nombre")}"),
            "aqui" to obj("tipo" to if (l.second) "remonte" else "pista", "color" to l.first.s("color"), "id" to l.first.s("id")))
    }

    // ── Información, meteo y parte ──

    get("api/movil/esqui/estacion-info") { p ->
        val est = estacion(p.q("estacion"))?.takeIf(::abierta) ?: return@get ok("disponible" to false, "texto" to en(p, "Aún no hay página de esta estación.", "There's no page for this resort yet."))
        val pistas = est.lista("pistas")
        ok(
            "disponible" to true, "titulo" to est.s("nombre"), "subtitulo" to est.s("zona"),
            "revisadaTexto" to en(p, "Revisada en diciembre", "Reviewed in December"),
            "secciones" to JsonArray(listOf(obj("id" to "estacion", "titulo" to en(p, "La estación", "The resort"),
                "parrafos" to arr(listOf(en(p, "${est.s("nombre")} tiene ${pistas.size} pistas. Para dudas, [llama a la estación](llamar).",
                    "${est.s("nombre")} has ${pistas.size} runs. For questions, [call the resort](llamar)."))),
                "cifras" to JsonArray(listOf(obj("valor" to "${pistas.size}", "texto" to en(p, "Pistas", "Runs")),
                    obj("valor" to "${est.lista("remontes").size}", "texto" to en(p, "Remontes", "Lifts")))),
                "filas" to JsonArray(listOf(obj("titulo" to "Pradollano", "texto" to en(p, "El pueblo", "The village"), "accion" to "pueblo", "sf" to "map", "hex" to "#1E7FD8"))),
                "botones" to arr(listOf("escuelas"))))),
            "acciones" to JsonArray(listOf(
                obj("id" to "llamar", "tipo" to "llamar", "titulo" to en(p, "Llamar", "Call"), "sf" to "phone.fill", "telefono" to est.s("telefono")),
                obj("id" to "web", "tipo" to "web", "titulo" to "Web", "sf" to "safari", "url" to est.s("web")),
                obj("id" to "pueblo", "tipo" to "mapa", "titulo" to "Pradollano", "sf" to "map", "pueblo" to true),
                obj("id" to "escuelas", "tipo" to "pantalla", "titulo" to en(p, "Escuelas", "Schools"), "sf" to "graduationcap.fill", "pantalla" to "escuelas"),
            )),
            "fuentes" to JsonArray(listOf(obj("titulo" to est.s("nombre"), "url" to est.s("web")))),
        )
    }

    /** Temperatura de una hora en un sitio: más frío arriba y de noche, distinto cada día. */
    fun temp(cota: Int, t: Long): Double {
        val h = Instant.ofEpochSecond(t).atZone(MADRID)
        return redondo(8 - (cota - 2100) / 150.0 + 4 * sin((h.hour - 9) * Math.PI / 12) - h.dayOfYear % 5)
    }
    get("api/movil/esqui/meteo") { p ->
        val est = estacion(p.q("estacion"))?.takeIf(::abierta) ?: return@get ok("disponible" to false, "texto" to en(p, "Aún no tengo la previsión de esta estación.", "I don't have the forecast for this resort yet."))
        val inicio = hoy().atStartOfDay(MADRID).toEpochSecond()
        val sitios = mapOf("pradollano" to 2100, "borreguiles" to 2650, "veleta" to 3300)
        ok(
            "disponible" to true, "titulo" to est.s("nombre"), "hoy" to hoy().toString(), "web" to est.s("web"),
            "sitios" to obj("pueblo" to obj("nombre" to "Pradollano", "cota" to 2100), "cumbre" to obj("nombre" to "Veleta", "cota" to 3300)),
            "dias" to JsonArray((0L..2L).map { i ->
                val d = hoy().plusDays(i); val t0 = inicio + i * 86400
                obj("fecha" to d.toString(), "titulo" to d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale(en(p, "es", "en"))).replaceFirstChar { it.uppercase() }, "cielo" to "despejado", "sf" to "sun.max.fill",
                    "resumen" to en(p, "Sol y viento flojo", "Sunny with a light wind"),
                    "pueblo" to obj("tmin" to temp(2100, t0 + 6 * 3600), "tmax" to temp(2100, t0 + 15 * 3600)),
                    "cumbre" to obj("tmin" to temp(3300, t0 + 6 * 3600), "tmax" to temp(3300, t0 + 15 * 3600)),
                    "viento" to 15, "racha" to 25, "nieve" to obj("pueblo" to 0, "cumbre" to 0),
                    "acuerdo" to obj("nivel" to "alto", "texto" to en(p, "Los modelos coinciden", "The models agree")))
            }),
            "pistasHoras" to obj("fuente" to "fitxo", "nombre" to "Previsión FitXO", "sitios" to JsonObject(sitios.mapValues { (_, cota) ->
                JsonArray((0 until 72).map { h ->
                    val t = inicio + h * 3600L
                    obj("t" to t, "temp" to temp(cota, t), "sensacion" to temp(cota, t) - 3, "viento" to 10 + cota / 300, "racha" to 18 + cota / 200,
                        "nubosidad" to 10, "visibilidad" to 20000, "probPrecip" to 0, "nieveCm" to 0, "uv" to if (h % 24 in 10..16) 6 else 0, "condicion" to "clear")
                })
            })),
            "atribucion" to en(p, "Previsión FitXO y AEMET", "FitXO forecast and AEMET"),
        )
    }
    get("api/movil/esqui/parte") { p ->
        val est = estacion(p.q("estacion"))?.takeIf(::abierta) ?: return@get ok("disponible" to false)
        val pistas = est.lista("pistas"); val remontes = est.lista("remontes")
        ok(
            "disponible" to true, "estado" to "abierta", "fecha" to hoy().toString(), "hora" to "08:30", "fuente" to "Cetursa",
            "pistas" to obj("abiertas" to pistas.size, "total" to pistas.size, "porColor" to JsonArray(HEX.keys.filter { c -> pistas.any { it.s("color") == c } }.map { c ->
                obj("color" to c, "plural" to PLURAL[c], "hex" to HEX[c], "abiertas" to pistas.count { it.s("color") == c }, "total" to pistas.count { it.s("color") == c })
            })),
            "remontes" to obj("abiertos" to remontes.size, "total" to remontes.size),
            "km" to obj("abiertos" to redondo(pistas.sumOf { largo(it.puntos()) } / 1000), "total" to redondo(pistas.sumOf { largo(it.puntos()) } / 1000)),
            "nieve" to obj("min" to 60, "max" to 140, "calidad" to en(p, "Polvo", "Powder")),
            "parkings" to JsonArray(listOf(obj("nombre" to "Parking principal", "corto" to "Principal", "abierto" to true, "libres" to 120, "total" to 400))),
            "estados" to obj("pistas" to JsonObject(pistas.associate { it.s("id")!! to JsonPrimitive("abierta") }), "remontes" to JsonObject(remontes.associate { it.s("id")!! to JsonPrimitive("abierto") })),
        )
    }

    // ── Directorio: escuelas, alquiler, restaurantes y hoteles, con votos, marcas y fotos ──

    data class Servicio(val lista: String, val clave: String, val tipo: String, val semilla: String)
    val servicios = listOf(
        Servicio("escuelas", "escuela", "escuela", "escuelas"), Servicio("tiendas", "tienda", "alquiler", "tiendas"),
        Servicio("restaurantes", "restaurante", "restaurante", "restaurantes"), Servicio("hoteles", "hotel", "hotel", "hoteles"),
    )
    fun item(sv: Servicio, x: JsonObject, est: String, yo: Usuario, p: Peticion): JsonObject {
        val id = x.s("id")!!
        val clave = "${sv.tipo}:$est:$id"
        val votos = votosDir[clave].orEmpty()
        val zona = x.s("zona") ?: "pradollano"
        val zonaTitulo = if (zona == "borreguiles") "Borreguiles" else "Pradollano"
        val comunes = obj(
            "id" to id, "nombre" to x.s("nombre"), "punto" to x["punto"], "aproximado" to false, "zona" to zona, "zonaTitulo" to zonaTitulo,
            "sitio" to zonaTitulo, "telefono" to x.s("telefono"), "web" to "https://sierranevada.es/",
            "arriba" to votos.values.count { it > 0 }, "abajo" to votos.values.count { it < 0 }, "voto" to (votos[yo.id] ?: 0),
            "heEstado" to (clave in yo.marcas("heEstado")), "quieroIr" to (clave in yo.marcas("quieroIr")),
            "fotos" to JsonArray(fotos[clave].orEmpty().filter { it.second == yo.id }.map { obj("url" to it.first, "pendiente" to true, "mia" to true) }),
            "nota" to en(p, "En ${zonaTitulo}.", "In $zonaTitulo."),
        )
        return when (sv.tipo) {
            "escuela" -> comunes.mas("disciplinas" to x["disciplinas"], "disciplinasTitulo" to en(p, "Esquí y snowboard", "Skiing and snowboarding"),
                "linea" to en(p, "Clases de esquí", "Ski lessons"), "especialidades" to arr(emptyList()), "chips" to arr(emptyList()), "idiomas" to arr(listOf("es", "en")),
                "recomendada" to false, "caseta" to x.s("caseta"), "clase" to "escuela")
            "alquiler" -> comunes.mas("estacion" to false, "linea" to en(p, "Alquiler de material", "Equipment rental"), "alquila" to x["alquila"], "chips" to arr(emptyList()),
                "taller" to true, "nota" to en(p, "Esquís y botas.", "Skis and boots."))
            "restaurante" -> comunes.mas("tipos" to x["tipos"], "linea" to x.textos("tipos").joinToString(), "emoji" to "🍽️", "hex" to "#EA580C",
                "precio" to x.s("precio"), "terraza" to x.si("terraza"), "premium" to false, "novedad" to false, "nota" to null)
            else -> comunes.mas("tipo" to x.s("tipo"), "linea" to x.s("tipo")?.replaceFirstChar { it.uppercase() }, "emoji" to "🏨", "hex" to "#7D3BED",
                "estrellas" to x.num("estrellas")?.toInt(), "spa" to x.si("spa"), "nota" to null)
        }
    }
    for (sv in servicios) {
        val ruta = "api/movil/esqui/" + if (sv.tipo == "alquiler") "alquiler" else sv.lista
        val deSemilla = e.lista(sv.semilla)
        get(ruta) { p ->
            val est = estacion(p.q("estacion"))?.takeIf(::abierta)
                ?: return@get ok("disponible" to false, "texto" to en(p, "Aún no hay nada de esta estación.", "Nothing for this resort yet."))
            val id = est.s("id")!!
            ok(
                "disponible" to true, "titulo" to null, "web" to est.s("web"), "fuente" to en(p, "Datos de la estación", "Resort data"),
                "filtros" to JsonArray(listOf(obj("id" to "todos", "titulo" to "Todos"))),
                sv.lista to JsonArray(deSemilla.map { item(sv, it, id, p.yo, p) }),
            )
        }
        post(ruta) { p ->
            val est = p.s("estacion") ?: return@post fallo(400, en(p, "Falta la estación.", "Missing the resort."))
            val x = deSemilla.firstOrNull { it.s("id") == p.s("id") } ?: return@post fallo(404, en(p, "No está.", "Not found."))
            val clave = "${sv.tipo}:$est:${x.s("id")}"
            (p.json["voto"] as? JsonPrimitive)?.doubleOrNull?.toInt()?.let { v ->
                val votos = votosDir.getOrPut(clave) { mutableMapOf() }
                if (v == 0) votos -= p.yo.id else votos[p.yo.id] = v.coerceIn(-1, 1)
            }
            for (marca in listOf("heEstado", "quieroIr")) (p.json[marca] as? JsonPrimitive)?.booleanOrNull?.let {
                if (it) p.yo.marcas(marca) += clave else p.yo.marcas(marca) -= clave
            }
            ok(sv.clave to item(sv, x, est, p.yo, p))
        }
    }
    post("api/movil/esqui/fotos") { p ->
        val sitio = p.q("sitio")?.takeIf { it.count { c -> c == ':' } == 2 } ?: return@post fallo(400, "Falta el sitio.")
        if (p.r.cuerpo.isEmpty()) return@post fallo(400, "Falta la foto.")
        fotos.getOrPut(sitio) { mutableListOf() } += "api/movil/esqui/foto/${siguiente++}.jpg" to p.yo.id
        ok("ok" to true)
    }
    get("api/movil/esqui/foto/*") { Respuesta(200, JPEG, "image/jpeg") }
    get("api/movil/esqui/plano/*") { Respuesta(200, JPEG, "image/jpeg") }
    get("api/movil/esqui/teselas/*") { Respuesta(200, JPEG, "image/jpeg") }
    get("api/movil/esqui/tripadvisor") { p ->
        val sitio = p.q("sitio").orEmpty()
        val x = (e.lista("restaurantes").map { "restaurante-" + it.s("id") to it } + e.lista("hoteles").map { "hotel-" + it.s("id") to it })
            .firstOrNull { it.first == sitio }?.second?.takeIf { it.num("nota") != null } ?: return@get ok("disponible" to false)
        ok("disponible" to true, "nombre" to x.s("nombre"), "nota" to x.num("nota"), "numOpiniones" to x.num("opiniones")?.toInt(),
            "url" to "https://www.tripadvisor.es/$sitio", "urlOpinar" to "https://www.tripadvisor.es/opinar/$sitio", "fotos" to JsonArray(emptyList()))
    }
    post("api/movil/esqui/fichas") { p ->
        fichas += (p.json["eventos"] as? JsonArray).orEmpty().map { it as JsonObject }
        ok("ok" to true)
    }

    // ── Eventos: los de la semilla y las propuestas, con favoritos por usuario ──

    fun fechas(d: LocalDate, p: Peticion) = "${d.dayOfMonth} ${en(p, listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic"),
        listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"))[d.monthValue - 1]}"
    fun evento(x: JsonObject, est: String, yo: Usuario, p: Peticion): JsonObject {
        val d = hoy().plusDays(x.num("dias")!!.toLong())
        return obj("id" to x.s("id"), "titulo" to x.s("titulo"), "fechaInicio" to d.toString(), "fechaFin" to d.toString(), "fechas" to fechas(d, p),
            "hora" to x.s("hora"), "lugar" to x.s("lugar"), "categoria" to x.s("categoria"), "punto" to x["punto"], "pista" to x.s("pista"),
            "comunidad" to false, "hoy" to (d == hoy()), "favorito" to ("$est:${x.s("id")}" in yo.favoritos()), "mio" to false,
            "descripcion" to x.s("titulo"), "masInformacion" to "https://sierranevada.es/eventos/${x.s("id")}")
    }
    get("api/movil/esqui/eventos") { p ->
        val est = estacion(p.q("estacion"))?.takeIf(::abierta)
            ?: return@get ok("disponible" to false, "texto" to en(p, "Aún no tengo los eventos de esta estación.", "I don't have this resort's events yet."))
        val id = est.s("id")!!
        val todos = e.lista("eventos").map { evento(it, id, p.yo, p) }
        val deHoy = todos.filter { it.si("hoy") }
        ok(
            "disponible" to true, "hoy" to hoy().toString(), "puedeProponer" to true, "fuente" to en(p, "Agenda de la estación", "Resort calendar"),
            "banda" to deHoy.firstOrNull()?.let { obj("id" to it.s("id"), "texto" to en(p, "Hoy: ", "Today: ") + it.s("titulo"), "dia" to hoy().toString()) },
            "deHoy" to JsonArray(deHoy), "proximos" to JsonArray(todos - deHoy.toSet()),
            "tuyos" to JsonArray(p.yo.propuestas().filter { it.s("estacion") == id }),
        )
    }
    post("api/movil/esqui/eventos/favorito") { p ->
        val clave = "${p.s("estacion")}:${p.s("id")}"
        if (e.lista("eventos").none { it.s("id") == p.s("id") }) return@post fallo(404, en(p, "Ese evento no está.", "That event isn't there."), "ok" to false)
        if (p.json.si("favorito")) p.yo.favoritos() += clave else p.yo.favoritos() -= clave
        ok("ok" to true)
    }
    post("api/movil/esqui/eventos") { p ->
        val titulo = p.s("titulo").orEmpty().trim(); val lugar = p.s("lugar").orEmpty().trim()
        val inicio = p.s("fechaInicio")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val fin = p.s("fechaFin")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val error = when {
            titulo.length < 3 -> en(p, "Ponle un título.", "Give it a title.")
            lugar.length < 2 -> en(p, "Di dónde es (la pista, la zona o el sitio).", "Say where it is (the run, area or spot).")
            inicio == null || fin == null || fin < inicio -> en(p, "Acaba antes de empezar.", "It ends before it starts.")
            else -> null
        }
        if (error != null) return@post ok("ok" to false, "error" to error)
        p.yo.propuestas() += obj("id" to "pr${siguiente++}", "estacion" to p.s("estacion"), "titulo" to titulo,
            "fechas" to if (inicio == fin) fechas(inicio!!, p) else "${fechas(inicio!!, p)} – ${fechas(fin!!, p)}",
            "estado" to "pendiente")
        ok("ok" to true, "texto" to en(p, "Gracias. Lo revisamos.", "Thanks. We'll review it."))
    }

    // ── La guía para principiantes ──

    get("api/movil/esqui/guia") { p ->
        val est = estacion(p.q("estacion"))?.takeIf(::abierta)
            ?: return@get ok("disponible" to false, "texto" to en(p, "Aún no hay guía de esta estación.", "There's no guide for this resort yet."))
        fun cap(id: String, titulo: String, sf: String, entradilla: String, parrafo: String, accion: JsonObject?) = obj(
            "id" to id, "titulo" to titulo, "sf" to sf, "hex" to "#1E7FD8", "entradilla" to entradilla,
            "secciones" to JsonArray(listOf(obj("titulo" to titulo, "parrafos" to arr(listOf(parrafo)),
                "consejos" to arr(listOf(en(p, "Bebe agua y ponte crema.", "Drink water and wear sunscreen."))),
                "acciones" to JsonArray(listOfNotNull(accion))))))
        ok(
            "disponible" to true, "titulo" to en(p, "Guía para principiantes", "Beginner's guide"), "subtitulo" to est.s("nombre"), "web" to est.s("web"),
            "capitulos" to JsonArray(listOf(
                cap("llegar", en(p, "Llegar", "Getting there"), "car.fill", en(p, "Cómo subir a la estación.", "How to get up to the resort."),
                    en(p, "Aparca en Pradollano y sube en la telecabina.", "Park in Pradollano and take the gondola."), null),
                cap("clases", en(p, "Clases", "Lessons"), "graduationcap.fill", en(p, "Aprende con una escuela.", "Learn with a school."),
                    en(p, "Las escuelas están en Borreguiles.", "The schools are in Borreguiles."),
                    obj("tipo" to "pantalla", "titulo" to en(p, "Escuelas", "Schools"), "sf" to "graduationcap.fill", "pantalla" to "escuelas")),
            )),
            "fuentes" to JsonArray(listOf(obj("titulo" to est.s("nombre"), "url" to est.s("web")))),
        )
    }

    // ── Clasificación y estadísticas, de los días grabados ──

    fun kmDe(u: Usuario) = u.dias().sumOf { (it["esqui"] as JsonObject).num("kmPistas") ?: 0.0 }
    fun bajadasDe(u: Usuario) = u.dias().sumOf { (it["esqui"] as JsonObject).num("nBajadas") ?: 0.0 }.toInt()
    get("api/movil/esqui/clasificacion") { p ->
        val que = p.q("que")?.takeIf { it in setOf("km", "bajadas", "dias") } ?: "km"
        fun valor(u: Usuario): Double = when (que) { "bajadas" -> bajadasDe(u).toDouble(); "dias" -> u.dias().size.toDouble(); else -> kmDe(u) }
        val con = usuarios.values.filter { it.dias().isNotEmpty() }.sortedByDescending(::valor)
        val max = con.firstOrNull()?.let(::valor) ?: 0.0
        val unidad = when (que) { "km" -> "km"; "bajadas" -> en(p, "bajadas", "runs"); else -> en(p, "días", "days") }
        fun fila(u: Usuario, i: Int) = obj("id" to u.id, "posicion" to i + 1, "nombre" to (u.perfil["nombre"] as? JsonPrimitive)?.content,
            "valor" to if (que == "km") "${redondo(valor(u))}" else "${valor(u).toInt()}", "unidad" to unidad,
            "progreso" to if (max > 0) valor(u) / max else 0.0, "yo" to (u == p.yo))
        ok(
            "disponible" to true, "titulo" to en(p, "Clasificación", "Leaderboard"), "texto" to en(p, "Esta temporada", "This season"), "unidad" to unidad,
            "filtros" to JsonArray(listOf(obj("id" to "que", "titulo" to en(p, "Qué", "What"), "elegido" to que, "opciones" to JsonArray(listOf(
                obj("id" to "km", "titulo" to "Km"), obj("id" to "bajadas", "titulo" to en(p, "Bajadas", "Runs")), obj("id" to "dias", "titulo" to en(p, "Días", "Days"))))))),
            "lideres" to JsonArray(con.take(10).mapIndexed { i, u -> fila(u, i) }),
            "tu" to con.indexOf(p.yo).takeIf { it >= 0 }?.let { fila(p.yo, it) },
            "hayOtros" to (con.size > 1),
            "vacio" to if (con.isEmpty()) obj("titulo" to en(p, "Aún no hay días de esquí.", "No ski days yet."), "texto" to en(p, "Graba un día para salir aquí.", "Record a day to show up here.")) else null,
            "invitar" to obj("texto" to en(p, "Invita a tus amigos", "Invite your friends"), "enlace" to "https://fitxo.app/esqui"),
        )
    }
    get("api/movil/esqui/estadisticas") { p ->
        val yo = p.yo
        val todas = estaciones.filter(::abierta).flatMap { it.lista("pistas") }
        val bajadas = yo.dias().flatMap { (it["esqui"] as JsonObject).lista("bajadas") }
        val porPista = bajadas.groupBy { it.s("id") }.mapValues { (_, xs) -> xs.sumOf { it.num("veces") ?: 0.0 }.toInt() }
        val hechas = todas.count { it.s("id") in porPista }
        ok(
            "disponible" to true, "titulo" to en(p, "Estadísticas", "Stats"),
            "cifras" to JsonArray(listOf(
                obj("id" to "dias", "valor" to "${yo.dias().size}", "unidad" to "", "texto" to en(p, "Días", "Days")),
                obj("id" to "km", "valor" to "${redondo(kmDe(yo))}", "unidad" to "km", "texto" to en(p, "En pistas", "On runs")),
                obj("id" to "bajadas", "valor" to "${bajadasDe(yo)}", "unidad" to "", "texto" to en(p, "Bajadas", "Runs")))),
            "pistas" to obj("valor" to "${if (todas.isEmpty()) 0 else 100 * hechas / todas.size}", "unidad" to "%", "hechas" to hechas, "total" to todas.size,
                "texto" to en(p, "$hechas de ${todas.size} pistas", "$hechas of ${todas.size} runs"), "progreso" to if (todas.isEmpty()) 0.0 else hechas.toDouble() / todas.size),
            "top" to JsonArray(porPista.entries.sortedByDescending { it.value }.mapNotNull { (id, veces) ->
                todas.firstOrNull { it.s("id") == id }?.let { l -> obj("id" to id, "nombre" to l.s("nombre"), "color" to l.s("color"), "hex" to HEX[l.s("color")], "veces" to veces, "estacion" to "Sierra Nevada") }
            }),
            "vacio" to if (bajadas.isEmpty()) obj("titulo" to en(p, "Aún no hay pistas calculadas.", "No runs worked out yet."), "texto" to en(p, "Graba un día de esquí.", "Record a ski day.")) else null,
        )
    }

    // ── Copias sin conexión: la de la estación y el paquete del plano 3D ──

    get("api/movil/esqui/sin-conexion") { p ->
        val est = estacion(p.q("id"))?.takeIf(::abierta) ?: return@get fallo(404, en(p, "No hay copia de esta estación.", "No copy of this resort."))
        ok("id" to est.s("id"), "version" to "1", "bytes" to JPEG.size * 2,
            "planos" to JsonArray(listOf("pistas", "portada").map { obj("ruta" to "api/movil/esqui/plano/${est.s("id")}/$it", "bytes" to JPEG.size) }))
    }
    // La página del plano: avisa de que está lista por el puente de la app.
    val pagina = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Plano 3D</title></head><body>" +
        "<script>window.webkit&&window.webkit.messageHandlers.fitxoPlano.postMessage({tipo:'listo'});</script></body></html>"
    /** El paquete de una opción: index.html y plano.json, uno detrás de otro, con su índice. */
    fun paquete(est: JsonObject, opcion: String): Pair<ByteArray, JsonObject> {
        val ficheros = listOf("index.html" to pagina.toByteArray(), "plano.json" to fichaDe(est, null, Peticion(Recibida("GET", "", emptyMap(), emptyMap(), ""), null, "")).toString().toByteArray())
        var d = 0L
        val indice = obj("estacion" to est.s("id"), "opcion" to opcion, "version" to "1", "bytes" to ficheros.sumOf { it.second.size },
            "ficheros" to JsonArray(ficheros.map { (r, b) -> obj("r" to r, "d" to d, "n" to b.size).also { d += b.size } }))
        return ficheros.fold(ByteArray(0)) { a, f -> a + f.second } to indice
    }
    fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    get("fitxo/plano3d", sesion = false) { Respuesta(200, pagina.toByteArray(), "text/html; charset=utf-8") }
    get("fitxo/plano3d/*", sesion = false) { p ->
        val est = estaciones.first(::abierta)
        when {
            p.resto == "plano.json" -> ok(fichaDe(est, null, p))
            p.resto == "sin-conexion/paquetes.json" -> ok("estacion" to est.s("id"), "nombre" to est.s("nombre"), "version" to "1", "recomendada" to "normal",
                "opciones" to JsonArray(listOf("normal", "reducida").map { o ->
                    val (b, _) = paquete(est, o)
                    obj("id" to o, "titulo" to if (o == "normal") "Estándar" else "Reducida", "texto" to en(p, "El plano con la nieve y el relieve", "The map with snow and terrain"),
                        "bytes" to b.size, "ficheros" to 2, "paquete" to "$o.paquete", "indice" to "$o.indice.json", "sha256" to sha(b))
                }))
            p.resto.startsWith("sin-conexion/") && p.resto.endsWith(".paquete") -> Respuesta(200, paquete(est, p.resto.removePrefix("sin-conexion/").removeSuffix(".paquete")).first, "application/octet-stream")
            p.resto.startsWith("sin-conexion/") && p.resto.endsWith(".indice.json") -> ok(paquete(est, p.resto.removePrefix("sin-conexion/").removeSuffix(".indice.json")).second)
            else -> Respuesta(200, pagina.toByteArray(), "text/html; charset=utf-8")
        }
    }
}
