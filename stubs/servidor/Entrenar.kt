// Servidor de prueba, área Entrenar: los deportes de la pestaña, el historial, Fitness y Core, el gym
// (rutinas, sesiones con sus series, descansos y orden), la ficha de ejercicio, los programas, los
// gimnasios con su material y el entreno de la IA del móvil. El estado de cada usuario va en
// datos["entrenar"]; el historial en datos["entrenos"] (JsonObject con id y fecha), que otras áreas
// también pueden llenar. Los catálogos salen de semilla.json ("entrenar").
package com.belradex.fitxo.servidor

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

private class SerieG(val id: String, var kg: Double?, var reps: Int?, var segundos: Int?, var hecha: Boolean = false)
private class EjG(val id: String, var descansoS: Int, val series: MutableList<SerieG>)
private class SesionG(val id: String, val nombre: String, val rutina: String?, val libre: Boolean, var enCurso: Boolean,
                      var preparada: Boolean, var inicio: Long) {
    var fin: Long? = null
    var descansoHasta = 0L
    val ejercicios = mutableListOf<EjG>()
}
private class PiezaG(val id: String, val catalogo: String, var pesos: List<Double> = emptyList(), var nota: String = "")
private class GymG(val id: String, val nombre: String, var activo: Boolean) { val piezas = mutableListOf<PiezaG>() }
private class RutinaG(val id: String, val nombre: String, val detalle: String, val primarios: List<String>, val ejercicios: List<JsonObject>)

/** Todo lo de Entrenar de un usuario. */
private class EstadoEntrenar(s: JsonObject) {
    var deportes = s.lista("deportes").toMutableList()
    var plan: String? = s.s("plan")
    val sesiones = linkedMapOf<String, SesionG>()
    val rutinas = s.lista("rutinas").map { r ->
        RutinaG(r.s("id")!!, r.s("nombre")!!, r.s("detalle").orEmpty(), r.textos("primarios"), r.lista("ejercicios"))
    }.toMutableList()
    val gyms = s.lista("gimnasios").mapIndexed { i, g -> GymG(g.s("id")!!, g.s("nombre")!!, i == 0) }.toMutableList()
    val favoritos = mutableSetOf<String>()
    val notas = mutableMapOf<String, String>()
    var programaActivo: String? = null
    fun nuevo(p: String) = p + (++idsEntrenar)
}

/** Ids stay unique for the whole process, as a real server's do: the app keeps per-session state (its queue) across restarts. */
private var idsEntrenar = 100

private fun JsonObject.lista(k: String): List<JsonObject> = (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
private fun JsonObject.textos(k: String): List<String> = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
private fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.si(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
private fun arr(xs: List<Any?>): JsonArray = JsonArray(xs.map { aJ(it) })
private fun aJ(v: Any?): JsonElement = when (v) {
    null -> kotlinx.serialization.json.JsonNull
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> arr(v)
    else -> JsonPrimitive(v.toString())
}
private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

internal fun Servidor.entrenar() {
    val cat = semilla["entrenar"] as JsonObject
    val ejercicios = cat.lista("ejercicios").associateBy { it.s("id")!! }
    val catalogoGym = cat.lista("catalogoGym")

    fun Peticion.e() = yo.datos.getOrPut("entrenar") { EstadoEntrenar(cat) } as EstadoEntrenar
    @Suppress("UNCHECKED_CAST")
    fun Peticion.historia() = yo.datos.getOrPut("entrenos") { cat.lista("entrenos").toMutableList() } as MutableList<JsonObject>
    fun en(p: Peticion, es: String, ing: String) = if (p.en) ing else es
    fun abierta(e: EstadoEntrenar) = e.sesiones.values.lastOrNull { it.enCurso || it.preparada }

    // ── Sesiones ──
    fun nuevaSesion(e: EstadoEntrenar, nombre: String, rutina: RutinaG?, preparada: Boolean): SesionG {
        val s = SesionG(e.nuevo("s"), nombre, rutina?.nombre, rutina == null, !preparada, preparada, System.currentTimeMillis())
        rutina?.ejercicios?.forEach { x ->
            val id = x.s("id") ?: return@forEach
            if (ejercicios[id] == null || s.ejercicios.any { it.id == id }) return@forEach
            val kg = x.num("kg") ?: x.num("pesoKg")
            val reps = (x.num("reps") ?: x.num("repsMax"))?.toInt()
            s.ejercicios += EjG(id, x.num("descansoS")?.toInt() ?: 90,
                MutableList((x.num("series") ?: 3.0).toInt()) { SerieG(e.nuevo("t"), kg, reps, x.num("segundos")?.toInt()) })
        }
        e.sesiones[s.id] = s
        return s
    }
    fun anadirEjercicio(e: EstadoEntrenar, s: SesionG, id: String, series: Int) {
        val x = ejercicios[id] ?: return
        if (s.ejercicios.any { it.id == id }) return
        s.ejercicios += EjG(id, 90, MutableList(series) { SerieG(e.nuevo("t"), null, if (x.si("porTiempo")) null else 10, if (x.si("porTiempo")) 30 else null) })
    }
    fun segundos(s: SesionG) = (((s.fin ?: System.currentTimeMillis()) - s.inicio) / 1000).toInt()
    fun hechas(s: SesionG) = s.ejercicios.sumOf { x -> x.series.count { it.hecha } }
    fun total(s: SesionG) = s.ejercicios.sumOf { it.series.size }
    // La misma pieza en la última sesión terminada: de ahí salen antesKg/antesReps, la última sesión y el récord.
    fun anteriores(e: EstadoEntrenar, id: String, salvo: String?) =
        e.sesiones.values.filter { it.fin != null && it.id != salvo && it.ejercicios.any { x -> x.id == id } }.sortedBy { it.inicio }
    fun aJson(e: EstadoEntrenar, s: SesionG, p: Peticion): JsonObject {
        val rest = if (s.enCurso) maxOf(0, ((s.descansoHasta - System.currentTimeMillis()) / 1000.0).roundToInt()) else 0
        val ejs = s.ejercicios.map { x ->
            val c = ejercicios.getValue(x.id)
            val antes = anteriores(e, x.id, s.id).lastOrNull()?.ejercicios?.first { it.id == x.id }?.series
            obj("id" to x.id, "nombre" to c.s("nombre"), "foto" to c.s("foto"), "porTiempo" to c.si("porTiempo"),
                "pesoCorporal" to c.si("pesoCorporal"), "unilateral" to c.si("unilateral"), "descansoS" to x.descansoS,
                "cardio" to (if (c.si("cardio")) obj() else null),
                "series" to JsonArray(x.series.mapIndexed { i, t ->
                    obj("id" to t.id, "n" to i + 1, "kg" to t.kg, "reps" to t.reps, "segundos" to t.segundos, "hecha" to t.hecha,
                        "calent" to false, "antesKg" to antes?.getOrNull(i)?.kg, "antesReps" to antes?.getOrNull(i)?.reps)
                }))
        }
        val biblio = ejercicios.values.filter { !it.si("calentamiento") }.map { c ->
            obj("id" to c.s("id"), "nombre" to c.s("nombre"), "foto" to c.s("foto"), "musculos" to c.s("musculos"),
                "maquina" to c.s("maquina"), "favorito" to (c.s("id") in e.favoritos),
                "reciente" to anteriores(e, c.s("id")!!, s.id).isNotEmpty())
        }
        return obj("id" to s.id, "nombre" to s.nombre, "enCurso" to s.enCurso, "preparada" to s.preparada, "pausado" to false,
            "libre" to s.libre, "segundos" to segundos(s), "descansoS" to rest, "hechas" to hechas(s), "total" to total(s),
            "fecha" to iso(s.inicio), "ejercicios" to JsonArray(ejs), "biblioteca" to JsonArray(biblio), "avisosVoz" to p.yo.perfil["avisosVoz"])
    }
    fun entradaHistoria(s: SesionG) = obj("id" to s.id, "fecha" to iso(s.inicio), "nombre" to s.nombre, "deporte" to "gym",
        "icono" to "dumbbell.fill", "duracionMin" to ((s.fin!! - s.inicio) / 60000).toInt(),
        "linea" to "${s.ejercicios.size} ejercicios · ${s.ejercicios.sumOf { x -> x.series.count { it.hecha } }} series")

    fun terminar(p: Peticion, s: SesionG) {
        if (s.fin != null) return
        s.enCurso = false; s.preparada = false; s.fin = System.currentTimeMillis()
        p.historia().add(entradaHistoria(s))
    }

    // ── Deportes y pantalla de la pestaña ──
    fun modos(e: EstadoEntrenar) = ok("deportes" to JsonArray(e.deportes.map { d ->
        JsonObject(d + ("globo" to JsonPrimitive(if (d.s("id") == "gym" && e.sesiones.values.any { it.preparada }) 1 else 0)) +
            ("pronto" to JsonPrimitive(d.si("pronto"))) + ("activo" to JsonPrimitive(d.si("activo"))))
    }))
    get("api/movil/modos") { p -> modos(p.e()) }
    post("api/movil/modos") { p ->
        val e = p.e()
        val nuevos = (p.json["deportes"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        val porId = e.deportes.associateBy { it.s("id") }
        val orden = nuevos.mapNotNull { n ->
            val d = porId[n.s("id")] ?: return@mapNotNull null
            val fijo = d.s("id") == "gym" || d.s("id") == "todos"
            JsonObject(d + ("activo" to JsonPrimitive(fijo || n.si("activo"))))
        }
        e.deportes = (orden + e.deportes.filter { d -> orden.none { it.s("id") == d.s("id") } }).toMutableList()
        modos(e)
    }

    fun gimnasioResumen(e: EstadoEntrenar): JsonObject? {
        val g = e.gyms.firstOrNull { it.activo } ?: return null
        return obj("id" to g.id, "nombre" to g.nombre, "detalle" to if (g.piezas.isEmpty()) "Vacío" else "${g.piezas.size} piezas",
            "piezas" to g.piezas.size, "activo" to true, "otros" to e.gyms.size - 1)
    }
    fun programasCat() = cat["programas"] as JsonObject
    fun pantallaEntrenar(p: Peticion): JsonObject {
        val e = p.e()
        val progs = programasCat().lista("programas").map {
            obj("titulo" to it.s("titulo"), "foto" to it.s("fotoAncha"), "detalle" to it.s("texto"),
                "ruta" to "/entrenar/programas-gym/ficha?id=" + it.s("id"))
        }
        return obj(
            "botonPlanes" to "/entrenar/programas-gym",
            "planAviso" to e.plan?.let { obj("texto" to it) },
            "abierta" to abierta(e)?.let { obj("id" to it.id, "nombre" to it.nombre, "preparada" to it.preparada) },
            "programas" to obj("titulo" to en(p, "Programas", "Programmes"), "grandes" to JsonArray(progs.take(2)), "filas" to JsonArray(progs.drop(2))),
            "plantillas" to JsonArray(e.rutinas.map { obj("id" to it.id, "nombre" to it.nombre, "detalle" to it.detalle) }),
            "gimnasio" to gimnasioResumen(e),
            "avisosVoz" to p.yo.perfil["avisosVoz"],
        )
    }
    get("api/movil/pantalla-entrenar") { p -> ok(pantallaEntrenar(p)) }
    accion("plan.continuar") { p, _ -> if (p.e().plan == null) fallo(400, en(p, "No tienes plan.", "You have no plan.")) else ok() }
    accion("plan.reiniciar") { p, _ ->
        val e = p.e()
        if (e.plan == null) fallo(400, en(p, "No tienes plan.", "You have no plan.")) else { e.plan = en(p, "Semana 1 de tu plan: empiezas de nuevo.", "Week 1 of your plan: starting again."); ok() }
    }
    accion("plan.dejar") { p, _ -> p.e().plan = null; ok() }

    // ── Empezar y registrar ──
    post("api/movil/pantalla-entrenar") { p ->
        val e = p.e()
        val plantilla = p.s("templateId").orEmpty()
        val rutina = e.rutinas.firstOrNull { it.id == plantilla }
        if (plantilla.isNotEmpty() && rutina == null) return@post fallo(400, en(p, "Esa rutina no existe.", "That routine doesn't exist."))
        when (p.s("accion")) {
            "empezar" -> {
                if (e.sesiones.values.any { it.enCurso }) return@post fallo(409, en(p, "Ya tienes una sesión en curso.", "You already have a session in progress."))
                val s = nuevaSesion(e, p.s("nombre")?.takeIf { it.isNotBlank() } ?: rutina?.nombre ?: en(p, "Sesión libre", "Free session"), rutina, false)
                p.s("ejercicioId")?.takeIf { it.isNotEmpty() }?.let { anadirEjercicio(e, s, it, 3) }
                ok("sesionId" to s.id)
            }
            "registrar" -> {
                val dia = runCatching { LocalDate.parse(p.s("fecha").orEmpty()) }.getOrNull()
                if (rutina == null || dia == null || dia.isAfter(LocalDate.now()))
                    return@post fallo(400, en(p, "Elige una rutina y una fecha pasada (aaaa-mm-dd).", "Choose a routine and a past date (yyyy-mm-dd)."))
                val s = nuevaSesion(e, rutina.nombre, rutina, false)
                s.inicio = dia.atTime(18, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
                s.ejercicios.forEach { x -> x.series.forEach { it.hecha = true } }
                s.fin = s.inicio + 50 * 60_000L; s.enCurso = false
                p.historia().add(entradaHistoria(s))
                ok(pantallaEntrenar(p))
            }
            // Una clase dirigida queda como entreno terminado del historial.
            "clase" -> {
                val ini = runCatching { Instant.parse(p.s("inicio")) }.getOrNull()
                val fin = runCatching { Instant.parse(p.s("fin")) }.getOrNull()
                val tipo = p.s("tipo").orEmpty()
                if (tipo.isEmpty() || ini == null || fin == null || !fin.isAfter(ini))
                    return@post fallo(400, en(p, "La hora de fin tiene que ser después de la de inicio.", "The end time has to be after the start time."))
                val id = e.nuevo("c")
                p.historia().add(obj("id" to id, "fecha" to ini.toString(), "nombre" to (p.s("nombre") ?: tipo.replaceFirstChar { it.uppercase() }),
                    "deporte" to tipo, "duracionMin" to ((fin.toEpochMilli() - ini.toEpochMilli()) / 60000).toInt(), "linea" to p.s("centro")))
                ok("sesionId" to id)
            }
            else -> fallo(400, en(p, "Acción desconocida.", "Unknown action."))
        }
    }
    accion("sesion.empezar") { p, c ->
        val s = p.e().sesiones[c.s("id")] ?: return@accion fallo(404, en(p, "Esa sesión no existe.", "That session doesn't exist."))
        if (s.preparada) { s.preparada = false; s.enCurso = true; s.inicio = System.currentTimeMillis() }
        ok()
    }

    // ── La sesión ──
    get("api/movil/sesion") { p ->
        val e = p.e()
        val id = p.q("id").orEmpty()
        val s = e.sesiones[id]
            ?: return@get p.historia().firstOrNull { it.s("id") == id }?.let { ok(JsonObject(it + ("enCurso" to JsonPrimitive(false)))) }
                ?: fallo(404, en(p, "Esa sesión no existe.", "That session doesn't exist."))
        if (p.q("resumen") == "1") {
            val volumen = s.ejercicios.sumOf { x -> x.series.filter { it.hecha }.sumOf { (it.kg ?: 0.0) * (it.reps ?: 0) } }
            return@get ok("id" to s.id, "nombre" to s.nombre, "rutina" to (s.rutina ?: s.nombre), "fecha" to LocalDate.ofInstant(Instant.ofEpochMilli(s.inicio), ZoneOffset.UTC).toString(),
                "sets" to hechas(s), "duracion" to "${segundos(s) / 60} min", "volumen" to volumen.roundToInt(), "prs" to 0,
                "segundos" to segundos(s), "hechas" to hechas(s), "total" to total(s))
        }
        ok(aJson(e, s, p))
    }
    post("api/movil/sesion") { p ->
        val e = p.e()
        val s = e.sesiones[p.s("sessionId")] ?: return@post fallo(404, en(p, "Esa sesión no existe.", "That session doesn't exist."))
        val j = p.json
        fun serie(id: String?) = s.ejercicios.flatMap { it.series }.firstOrNull { it.id == id }
        fun ej(id: String?) = s.ejercicios.firstOrNull { it.id == id }
        val desconocida = fallo(400, en(p, "Serie desconocida.", "Unknown set."))
        when (p.s("accion")) {
            "serie", "serieCardio" -> {
                val t = serie(p.s("setId")) ?: return@post desconocida
                if (j.containsKey("kg")) t.kg = j.num("kg")
                if (j.containsKey("reps")) t.reps = j.num("reps")?.roundToInt()
                if (j.containsKey("segundos")) t.segundos = j.num("segundos")?.roundToInt()
                (j["hecha"] as? JsonPrimitive)?.booleanOrNull?.let {
                    // Una serie recién hecha empieza el descanso de su ejercicio.
                    if (it && !t.hecha) s.descansoHasta = System.currentTimeMillis() + s.ejercicios.first { x -> t in x.series }.descansoS * 1000L
                    t.hecha = it
                }
            }
            "anadirSerie" -> {
                val x = ej(p.s("exerciseId")) ?: return@post fallo(400, en(p, "Ejercicio desconocido.", "Unknown exercise."))
                val id = p.s("setId") ?: return@post desconocida
                if (serie(id) == null) x.series.lastOrNull().let { u -> x.series += SerieG(id, u?.kg, u?.reps, u?.segundos) }
            }
            "quitarSerie" -> {
                val t = serie(p.s("setId")) ?: return@post desconocida
                s.ejercicios.forEach { it.series.remove(t) }
            }
            "descanso" -> s.descansoHasta = System.currentTimeMillis() + (j.num("segundos") ?: 0.0).toLong() * 1000
            "descansoEjercicio" -> (ej(p.s("exerciseId")) ?: return@post fallo(400, en(p, "Ejercicio desconocido.", "Unknown exercise."))).descansoS = j.num("segundos")?.toInt() ?: 90
            "cambiar" -> {
                val i = s.ejercicios.indexOfFirst { it.id == p.s("de") }
                val a = p.s("a")
                if (i < 0 || a == null || ejercicios[a] == null) return@post fallo(400, en(p, "Ejercicio desconocido.", "Unknown exercise."))
                val viejo = s.ejercicios[i]
                s.ejercicios[i] = EjG(a, viejo.descansoS, viejo.series.map { SerieG(e.nuevo("t"), null, it.reps, it.segundos) }.toMutableList())
            }
            "anadirEjercicio" -> {
                if (ejercicios[p.s("exerciseId")] == null) return@post fallo(400, en(p, "Ejercicio desconocido.", "Unknown exercise."))
                anadirEjercicio(e, s, p.s("exerciseId")!!, j.num("sets")?.toInt() ?: 3)
            }
            "orden" -> {
                val ids = j.textos("ids")
                s.ejercicios.sortBy { x -> ids.indexOf(x.id).let { if (it < 0) Int.MAX_VALUE else it } }
            }
            "terminar" -> terminar(p, s)
            else -> return@post fallo(400, en(p, "Acción desconocida.", "Unknown action."))
        }
        ok(aJson(e, s, p))
    }
    post("api/movil/foto-pendiente") { p -> ok() }
    accion("avisosVoz.guardar") { p, c ->
        val a = c.s("avisos")
        if (a !in setOf("normal", "discreto", "entrenador")) return@accion fallo(400, en(p, "Modo de voz desconocido.", "Unknown voice mode."))
        p.yo.perfil["avisosVoz"] = JsonPrimitive(a)
        ok("avisosVoz" to a)
    }

    // ── Historial ──
    get("api/movil/historial") { p ->
        val todos = p.historia().sortedByDescending { it.s("fecha") }
        val deporte = p.q("deporte")?.takeIf { it.isNotEmpty() }
        var lista = todos.filter { deporte == null || it.s("deporte") == deporte }
        p.q("antes")?.let { c -> lista = lista.dropWhile { it.s("id") != c }.drop(1) }
        val n = p.q("n")?.toIntOrNull() ?: 30
        val pagina = lista.take(n)
        val deportes = todos.groupBy { it.s("deporte").orEmpty() }.map { (d, xs) ->
            val m = (cat.lista("deportes").firstOrNull { it.s("id") == d })
            obj("id" to d, "titulo" to (m?.s("label") ?: d.replaceFirstChar { it.uppercase() }), "sf" to m?.s("sf"), "n" to xs.size)
        }
        ok("entrenos" to JsonArray(pagina), "deportes" to JsonArray(deportes),
            "siguiente" to if (lista.size > n) pagina.last().s("id") else null)
    }

    // ── Catálogos ──
    get("api/movil/pantalla-fitness") { _ -> ok(cat["fitness"] as JsonObject) }
    get("api/movil/pantalla-core") { p ->
        (cat["core"] as JsonObject)[p.q("d") ?: "core"]?.let { ok(it as JsonObject) } ?: fallo(404, en(p, "No existe.", "Not found."))
    }

    // ── Ficha de ejercicio y búsqueda ──
    pagina("/entrenar/ejercicios") { p, ruta ->
        val e = p.e()
        val slug = ruta.substringBefore('?').removePrefix("/entrenar/ejercicios").trim('/')
        if (slug.isEmpty()) {
            val q = ruta.substringAfter("q=", "").let { java.net.URLDecoder.decode(it, "UTF-8") }.trim().lowercase()
            val filas = ejercicios.values.filter { q.isEmpty() || it.s("nombre")!!.lowercase().contains(q) || it.s("musculos")!!.lowercase().contains(q) }
                .map { obj("tipo" to "boton", "texto" to it.s("nombre"), "ruta" to "/entrenar/ejercicios/" + it.s("id")) }
            return@pagina ok("titulo" to en(p, "Ejercicios", "Exercises"), "secciones" to JsonArray(listOf(obj("filas" to
                JsonArray(filas.ifEmpty { listOf(obj("tipo" to "texto", "texto" to en(p, "Nada con ese nombre.", "Nothing with that name."))) })))))
        }
        val c = ejercicios[slug] ?: return@pagina fallo(404, en(p, "Ese ejercicio no existe.", "That exercise doesn't exist."))
        val acc = { n: String -> obj("nombre" to n, "campos" to obj("id" to slug)) }
        val enSesion = abierta(e)?.ejercicios?.any { it.id == slug } == true
        val secciones = mutableListOf(
            obj("filas" to arr(listOf(obj("tipo" to "imagen", "url" to c.s("foto")),
                obj("tipo" to "clave", "texto" to en(p, "Principal", "Primary"), "valor" to c.s("musculos"), "detalle" to c.s("secundarios")?.takeIf { it.isNotEmpty() }?.let { "+ $it" }),
                obj("tipo" to "clave", "texto" to "Material", "valor" to c.s("material"))))),
            obj("filas" to arr(listOf(
                obj("tipo" to "boton", "texto" to if (slug in e.favoritos) "★ " + en(p, "Favorito", "Favourite") else "☆ " + en(p, "Favorito", "Favourite"), "accion" to acc("ejercicio.favorito")),
                if (enSesion) obj("tipo" to "texto", "tono" to "bien", "texto" to "✓ " + en(p, "En tu sesión", "In your session"))
                else obj("tipo" to "boton", "texto" to "+ " + en(p, "Añadir a la sesión", "Add to session"), "accion" to acc("ejercicio.preparar")),
                obj("tipo" to "formulario", "ok" to en(p, "Añadido a la rutina", "Added to the routine"), "accion" to acc("ejercicio.rutina"),
                    "campos" to arr(listOf(obj("tipo" to "opciones", "nombre" to "templateId", "valor" to e.rutinas.firstOrNull()?.id,
                        "opciones" to arr(e.rutinas.map { obj("valor" to it.id, "texto" to it.nombre) }))))))))
        )
        anteriores(e, slug, null).lastOrNull()?.let { s ->
            val series = s.ejercicios.first { it.id == slug }.series
            secciones += obj("tono" to "bien", "rotulo" to en(p, "Última sesión", "Last session") + " · " + LocalDate.ofInstant(Instant.ofEpochMilli(s.inicio), ZoneOffset.UTC) + " · " + s.nombre,
                "filas" to arr(listOf(obj("tipo" to "cifras", "cifras" to arr(listOf(obj("texto" to "SERIE"), obj("texto" to "KG"), obj("texto" to "REPS"))))) +
                    series.mapIndexed { i, t -> obj("tipo" to "cifras", "cifras" to arr(listOf(obj("valor" to "${i + 1}"), obj("valor" to (t.kg?.let { fmt(it) } ?: "—")), obj("valor" to (t.reps?.toString() ?: "—"))))) }))
        }
        secciones += obj("filas" to arr(listOf(obj("tipo" to "formulario", "id" to "notas", "ok" to en(p, "Guardado correctamente", "Saved"),
            "accion" to acc("ejercicio.notas"), "campos" to arr(listOf(obj("nombre" to "notas", "valor" to e.notas[slug].orEmpty())))))))
        val hechas = anteriores(e, slug, null).flatMap { it.ejercicios.first { x -> x.id == slug }.series }.filter { it.hecha && it.kg != null }
        hechas.maxByOrNull { it.kg!! }?.let { t ->
            val rm = hechas.maxOf { it.kg!! * (1 + (it.reps ?: 1) / 30.0) }
            secciones += obj("rotulo" to "🏆 " + en(p, "Tu récord", "Your record"), "filas" to arr(listOf(obj("tipo" to "cifras", "cifras" to arr(listOf(
                obj("valor" to fmt(t.kg!!), "unidad" to "kg", "texto" to "peso máximo"), obj("valor" to fmt(rm), "unidad" to "kg", "texto" to "1RM"),
                obj("valor" to "${t.reps ?: 0}", "unidad" to "reps", "texto" to "reps")))))))
        }
        ok("titulo" to c.s("nombre"), "secciones" to JsonArray(secciones))
    }
    accion("ejercicio.favorito") { p, c ->
        val e = p.e(); val id = c.s("id").orEmpty()
        if (ejercicios[id] == null) return@accion fallo(404, en(p, "Ese ejercicio no existe.", "That exercise doesn't exist."))
        if (!e.favoritos.remove(id)) e.favoritos += id
        ok()
    }
    accion("ejercicio.preparar") { p, c ->
        val e = p.e(); val id = c.s("id").orEmpty()
        if (ejercicios[id] == null) return@accion fallo(404, en(p, "Ese ejercicio no existe.", "That exercise doesn't exist."))
        val s = abierta(e) ?: nuevaSesion(e, en(p, "Sesión libre", "Free session"), null, true)
        anadirEjercicio(e, s, id, 3)
        ok()
    }
    accion("ejercicio.notas") { p, c -> p.e().notas[c.s("id").orEmpty()] = c.s("notas").orEmpty(); ok() }
    accion("ejercicio.rutina") { p, c ->
        val e = p.e()
        val i = e.rutinas.indexOfFirst { it.id == c.s("templateId") }
        val id = c.s("id").orEmpty()
        if (i < 0 || ejercicios[id] == null) return@accion fallo(400, en(p, "Elige una rutina.", "Choose a routine."))
        val r = e.rutinas[i]
        if (r.ejercicios.none { it.s("id") == id }) e.rutinas[i] = RutinaG(r.id, r.nombre, r.detalle, r.primarios, r.ejercicios + obj("id" to id, "series" to 3, "reps" to 10))
        ok()
    }

    // ── Rutinas (páginas genéricas) y la IA del móvil ──
    pagina("/entrenar/rutinas") { p, ruta ->
        val e = p.e()
        val id = ruta.substringBefore('?').removePrefix("/entrenar/rutinas").trim('/')
        if (id.isEmpty()) return@pagina ok("titulo" to en(p, "Mis rutinas", "My routines"), "secciones" to arr(listOf(obj("filas" to
            arr(e.rutinas.map { obj("tipo" to "boton", "texto" to it.nombre, "ruta" to "/entrenar/rutinas/" + it.id) })))))
        val r = e.rutinas.firstOrNull { it.id == id } ?: return@pagina fallo(404, en(p, "Esa rutina no existe.", "That routine doesn't exist."))
        ok("titulo" to r.nombre, "subtitulo" to r.detalle, "secciones" to arr(listOf(obj("filas" to arr(
            r.ejercicios.map { x ->
                val reps = x.num("repsMin")?.let { "${it.toInt()}-${x.num("repsMax")?.toInt()}" } ?: x.num("reps")?.toInt()?.toString() ?: "${x.num("segundos")?.toInt()} s"
                obj("tipo" to "texto", "texto" to "${ejercicios[x.s("id")]?.s("nombre")} · ${x.num("series")?.toInt() ?: 3} × $reps")
            } + obj("tipo" to "boton", "texto" to en(p, "Empezar", "Start"), "accion" to obj("nombre" to "rutina.empezar", "campos" to obj("id" to r.id))))))))
    }
    accion("rutina.empezar") { p, c ->
        val e = p.e()
        val r = e.rutinas.firstOrNull { it.id == c.s("id") } ?: return@accion fallo(404, en(p, "Esa rutina no existe.", "That routine doesn't exist."))
        if (e.sesiones.values.any { it.enCurso }) return@accion fallo(409, en(p, "Ya tienes una sesión en curso.", "You already have a session in progress."))
        ok("abrir" to "/entrenar/sesion/" + nuevaSesion(e, r.nombre, r, false).id)
    }
    pagina("/entrenar/ia-musculos") { p, _ ->
        val filas = mutableListOf(obj("tipo" to "texto", "texto" to en(p, "Un entreno de músculos hecho para hoy.", "A muscle workout made for today.")))
        if (p.r.cabecera("X-FitOS-IA-Movil") == "1")
            filas += obj("tipo" to "boton", "texto" to en(p, "Crear con la IA del móvil", "Create with the phone's AI"), "ruta" to "/entrenar/ia-musculos/local?minutos=45")
        ok("titulo" to en(p, "Entreno con IA", "AI workout"), "secciones" to arr(listOf(obj("filas" to arr(filas)))))
    }
    post("api/movil/ia-local") { p ->
        val e = p.e()
        if (p.s("tipo") != "entreno") return@post fallo(400, en(p, "Tipo desconocido.", "Unknown type."))
        when (p.s("accion")) {
            "preparar" -> {
                val candidatos = ejercicios.values.filter { !it.si("calentamiento") && !it.si("cardio") }.map {
                    obj("id" to it.s("id"), "nombre" to it.s("nombre"), "grupo" to it.s("grupo"), "pesoBase" to anteriores(e, it.s("id")!!, null).lastOrNull()
                        ?.ejercicios?.first { x -> x.id == it.s("id") }?.series?.mapNotNull { t -> t.kg }?.maxOrNull())
                }
                val calent = ejercicios.values.filter { it.si("calentamiento") }.map { obj("id" to it.s("id"), "nombre" to it.s("nombre")) }
                ok("instrucciones" to "Eres un entrenador personal. Elige ejercicios solo de «candidatos».",
                    "contexto" to obj("candidatos" to JsonArray(candidatos), "calentamientos" to JsonArray(calent)).toString(),
                    "tarea" to "Sesión de ${p.json.texto("minutos") ?: "45"} minutos para hoy" + if (p.json.si("otra")) ", distinta de la anterior." else ".")
            }
            "guardar" -> {
                val r = p.json["respuesta"] as? JsonObject ?: JsonObject(emptyMap())
                val xs = r.lista("ejercicios").filter { ejercicios[it.s("id")] != null }
                if (xs.isEmpty()) return@post ok()
                val nueva = RutinaG(e.nuevo("r"), r.s("titulo")?.takeIf { it.isNotBlank() } ?: en(p, "Entreno IA", "AI workout"), r.s("resumen").orEmpty(), emptyList(), xs)
                e.rutinas += nueva
                ok("ruta" to "/entrenar/rutinas/" + nueva.id)
            }
            else -> fallo(400, en(p, "Acción desconocida.", "Unknown action."))
        }
    }

    // ── Programas ──
    fun gimnasioPG(e: EstadoEntrenar) = (e.gyms.firstOrNull { it.activo }).let { g ->
        obj("hay" to (g != null), "id" to g?.id, "nombre" to g?.nombre, "detalle" to g?.let { if (it.piezas.isEmpty()) "Vacío" else "${it.piezas.size} piezas" }, "piezas" to g?.piezas?.size)
    }
    get("api/movil/pantalla-programas-gym") { p ->
        val e = p.e(); val c = programasCat()
        val progs = c.lista("programas").map { JsonObject(it + ("activo" to JsonPrimitive(it.s("id") == e.programaActivo))) }
        val activo = progs.firstOrNull { it.s("id") == e.programaActivo }
        ok(JsonObject(c + obj("programas" to JsonArray(progs),
            "programaActivo" to activo?.let { obj("id" to it.s("id"), "titulo" to it.s("titulo"), "detalle" to "${it.texto("dias")} días", "ruta" to "/entrenar/programas-gym/ficha?id=" + it.s("id")) },
            "mias" to JsonArray(e.rutinas.map { obj("id" to it.id, "nombre" to it.nombre, "detalle" to it.detalle, "primarios" to arr(it.primarios), "secundarios" to arr(emptyList())) }),
            "compartidas" to JsonArray(emptyList()), "gimnasio" to gimnasioPG(e))))
    }
    pagina("/entrenar/programas-gym/ficha") { p, ruta ->
        val id = ruta.substringAfter("id=", "").substringBefore('&')
        val pg = programasCat().lista("programas").firstOrNull { it.s("id") == id } ?: return@pagina fallo(404, en(p, "Ese programa no existe.", "That programme doesn't exist."))
        val activo = p.e().programaActivo == id
        ok("titulo" to pg.s("titulo"), "subtitulo" to pg.s("texto"), "secciones" to arr(listOf(obj("filas" to arr(listOf(
            obj("tipo" to "imagen", "url" to pg.s("fotoAncha")),
            if (activo) obj("tipo" to "texto", "tono" to "bien", "texto" to "✓ " + en(p, "Es tu programa", "It's your programme"))
            else obj("tipo" to "boton", "texto" to en(p, "Empezar este programa", "Start this programme"), "accion" to obj("nombre" to "programa.empezar", "campos" to obj("id" to id)))))))))
    }
    accion("programa.empezar") { p, c ->
        val id = c.s("id")
        if (programasCat().lista("programas").none { it.s("id") == id }) return@accion fallo(404, en(p, "Ese programa no existe.", "That programme doesn't exist."))
        p.e().programaActivo = id; ok()
    }

    // ── Gimnasios ──
    fun docGym(p: Peticion, abierto: String?): JsonObject {
        val e = p.e()
        val g = e.gyms.firstOrNull { it.id == abierto }
        val porId = catalogoGym.associateBy { it.s("id") }
        return obj(
            "gimnasios" to JsonArray(e.gyms.map { obj("id" to it.id, "nombre" to it.nombre, "detalle" to if (it.piezas.isEmpty()) "Vacío" else "${it.piezas.size} piezas", "activo" to it.activo) }),
            "gym" to g?.let { obj("id" to it.id, "nombre" to it.nombre, "detalle" to if (it.piezas.isEmpty()) "Vacío" else "${it.piezas.size} piezas", "activo" to it.activo,
                "piezas" to JsonArray(it.piezas.map { x -> obj("id" to x.id, "catalogo" to x.catalogo, "nombre" to porId[x.catalogo]?.s("nombre"),
                    "foto" to porId[x.catalogo]?.s("foto"), "pesos" to arr(x.pesos), "nota" to x.nota) })) },
            "grupos" to JsonArray(cat.lista("gruposGym")), "catalogo" to JsonArray(catalogoGym))
    }
    get("api/movil/gimnasio") { p -> ok(docGym(p, p.q("id"))) }
    post("api/movil/gimnasio") { p ->
        val e = p.e(); val j = p.json
        if (p.s("accion") == "crear") {
            val nombre = p.s("nombre")?.trim().orEmpty()
            if (nombre.isEmpty()) return@post fallo(400, en(p, "Ponle un nombre.", "Give it a name."))
            val g = GymG(e.nuevo("g"), nombre, e.gyms.isEmpty()); e.gyms += g
            return@post ok(docGym(p, g.id))
        }
        val g = e.gyms.firstOrNull { it.id == p.s("id") } ?: return@post fallo(404, en(p, "Ese gimnasio no existe.", "That gym doesn't exist."))
        fun pieza() = g.piezas.firstOrNull { it.id == p.s("equipo") }
        when (p.s("accion")) {
            "grupo" -> {
                val grupo = p.s("grupo")
                val delGrupo = catalogoGym.filter { it.s("grupo") == grupo }.mapNotNull { it.s("id") }
                val marcados = j.textos("marcados").filter { it in delGrupo }
                g.piezas.removeAll { it.catalogo in delGrupo && it.catalogo !in marcados }
                marcados.filter { m -> g.piezas.none { it.catalogo == m } }.forEach { g.piezas += PiezaG(e.nuevo("q"), it) }
            }
            "activo" -> e.gyms.forEach { it.activo = it === g }
            "pesos" -> (pieza() ?: return@post fallo(404, en(p, "Esa pieza no existe.", "That item doesn't exist."))).pesos =
                (j["pesos"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }.orEmpty()
            "nota" -> (pieza() ?: return@post fallo(404, en(p, "Esa pieza no existe.", "That item doesn't exist."))).nota = p.s("nota").orEmpty()
            else -> return@post fallo(400, en(p, "Acción desconocida.", "Unknown action."))
        }
        ok(docGym(p, g.id))
    }
}

private fun fmt(x: Double) = if (x % 1.0 == 0.0) x.toLong().toString() else "%.1f".format(java.util.Locale.US, x)
