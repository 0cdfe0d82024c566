// Servidor de prueba, área Amigos: el muro y sus vistas, solicitudes, seguir, perfiles, búsqueda (nombre,
// teléfono y agenda por hashes), retos y récords, compartir un entreno (foto o vídeo, imagen, muro, tramos
// ocultos) y la foto pendiente. Las personas son cuentas de semilla.json ("usuarios"); sus relaciones,
// entradas, normas y retos salen de semilla.json ("amigos") y viven en memoria, compartidas por todos.
package com.belradex.fitxo.servidor

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

private class EntradaAm(val id: String, val de: Usuario, val texto: String, val icono: String, val cuando: Long, var entreno: JsonObject?, var publico: String) {
    val reacciones = linkedMapOf<String, String>()   // usuario → tipo
    val aplausos = linkedSetOf<String>()
    val guardadaPor = mutableSetOf<String>()
    var guardar: JsonObject? = null
    var record: JsonObject? = null
}

private class SolicitudAm(val id: String, val de: Usuario, val para: Usuario) { var vista = false }
private class FotoAm(val id: String, val bytes: ByteArray, val segundos: Int?)
private class RetoAm(val id: String, val titulo: String, val detalle: String, val sf: String, val color: String, val meta: Int) {
    val miembros = linkedSetOf<String>()
    val invitados = linkedSetOf<String>()
}

/** El estado social de todo el servidor (se rehace en cada reinicio). */
private class RedAm(val s: Servidor) {
    val conf = s.semilla["amigos"] as? JsonObject ?: JsonObject(emptyMap())
    var n = 0
    val amistades = mutableSetOf<Set<String>>()
    val sigue = mutableSetOf<Pair<String, String>>()          // (quien, a quién)
    val bloqueos = mutableSetOf<Pair<String, String>>()
    val marcas = mutableMapOf<Pair<String, String>, String>() // (yo, amigo) → mejor | oculto
    val solicitudes = mutableListOf<SolicitudAm>()
    val entradas = mutableListOf<EntradaAm>()
    val ocultas = mutableMapOf<String, MutableSet<String>>()  // usuario → entradas ocultas
    val descartadas = mutableMapOf<String, MutableSet<String>>()
    val normas = mutableSetOf<String>()
    val sinCiudad = mutableSetOf<String>()
    val denuncias = mutableListOf<JsonObject>()
    val fotos = mutableMapOf<String, MutableList<FotoAm>>()   // sesión → fotos y vídeos
    val muro = mutableMapOf<String, String>()                 // sesión → todos | amigos
    val tramos = mutableMapOf<String, Pair<Boolean, Boolean>>()
    val sinFoto = mutableSetOf<String>()                      // sesiones con la foto descartada
    val retos = mutableListOf<RetoAm>()

    fun id(p: String) = p + (++n)
    fun u(email: String?) = email?.let { s.usuario(it) }
    fun porId(id: String?) = s.usuarios.values.firstOrNull { it.id == id }

    init {
        fun pares(k: String) = (conf[k] as? JsonArray).orEmpty().mapNotNull { e -> (e as? JsonArray)?.let { u(it[0].str()) to u(it[1].str()) } }
            .filter { it.first != null && it.second != null }.map { it.first!! to it.second!! }
        pares("amistades").forEach { (a, b) -> unir(a, b) }
        pares("siguen").forEach { (a, b) -> sigue += a.id to b.id }
        pares("solicitudes").forEach { (a, b) -> solicitudes += SolicitudAm(id("am"), a, b) }
        val ahora = System.currentTimeMillis()
        conf.objs("entradas").forEach { e ->
            val de = u(e.s("de")) ?: return@forEach
            val x = EntradaAm(id("e"), de, e.s("texto").orEmpty(), e.s("icono") ?: "figure.run",
                ahora - (e.num("hace") ?: 0.0).toLong() * 60_000, (e["entreno"] as? JsonObject)?.let { JsonObject(it + ("id" to JsonPrimitive(id("en")))) },
                e.s("publico") ?: "amigos")
            x.guardar = e["guardar"] as? JsonObject
            x.record = e["record"] as? JsonObject
            entradas += x
        }
        conf.objs("retos").forEach { r ->
            val x = RetoAm(r.s("id")!!, r.s("titulo").orEmpty(), r.s("detalle").orEmpty(), r.s("sf") ?: "trophy.fill", r.s("color") ?: "#0074FD", r.num("meta")?.toInt() ?: 1)
            (r["miembros"] as? JsonArray).orEmpty().mapNotNull { u(it.str()) }.forEach { x.miembros += it.id }
            (r["invitados"] as? JsonArray).orEmpty().mapNotNull { u(it.str()) }.forEach { x.invitados += it.id }
            retos += x
        }
    }

    fun amigos(a: Usuario, b: Usuario) = setOf(a.id, b.id) in amistades
    fun bloqueado(a: Usuario, b: Usuario) = (a.id to b.id) in bloqueos || (b.id to a.id) in bloqueos
    fun pendiente(de: Usuario, para: Usuario) = solicitudes.firstOrNull { it.de == de && it.para == para }
    fun estado(yo: Usuario, o: Usuario) = when {
        amigos(yo, o) -> "amigo"
        pendiente(yo, o) != null -> "pendiente"
        pendiente(o, yo) != null -> "aceptar"
        else -> "nuevo"
    }
    fun gente(yo: Usuario) = s.usuarios.values.filter { it != yo && !bloqueado(yo, it) }
    fun seguidores(u: Usuario) = sigue.count { it.second == u.id && porId(it.first) != null }
    fun siguiendo(u: Usuario) = sigue.count { it.first == u.id && porId(it.second) != null }

    /** Se hacen amigos: se van las solicitudes entre los dos y se siguen. */
    fun unir(a: Usuario, b: Usuario) {
        amistades += setOf(a.id, b.id)
        solicitudes.removeAll { (it.de == a && it.para == b) || (it.de == b && it.para == a) }
        sigue += a.id to b.id; sigue += b.id to a.id
    }

    /** Lo que `yo` puede ver de `o`: todo si sois amigos (o es tuyo), lo público si no. */
    fun visible(yo: Usuario, e: EntradaAm) = !bloqueado(yo, e.de) && (e.de == yo || amigos(yo, e.de) || e.publico == "todos")
}

private fun JsonElement.str() = (this as? JsonPrimitive)?.content
private fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.objs(k: String) = (this[k] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
private fun lista(xs: List<Any?>) = JsonArray(xs.map { v -> if (v is JsonElement) v else if (v is Number) JsonPrimitive(v) else JsonPrimitive(v?.toString()) })
private fun llano(t: String) = Normalizer.normalize(t.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
private fun sha(t: String) = MessageDigest.getInstance("SHA-256").digest(t.toByteArray()).joinToString("") { "%02x".format(it) }
private fun Usuario.dato(k: String) = (perfil[k] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
private fun Usuario.nombre() = dato("nombre") ?: email.substringBefore('@')
private fun Usuario.codigo() = email.substringBefore('@').filter(Char::isLetterOrDigit).uppercase()

/** Una imagen PNG con fondo de color y unas líneas de texto (avatares, fotos y la imagen de compartir). */
private fun png(ancho: Int, alto: Int, fondo: Color, lineas: List<String>, arriba: Boolean = false): ByteArray {
    val img = BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = fondo; g.fillRect(0, 0, ancho, alto)
    g.color = Color.WHITE; g.font = Font(Font.SANS_SERIF, Font.BOLD, maxOf(10, ancho / 14))
    lineas.forEachIndexed { i, l -> g.drawString(l, ancho / 12, if (arriba) ancho / 8 * (i + 1) else alto - ancho / 8 * (lineas.size - i)) }
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

internal fun Servidor.amigos() {
    val red by lazy { RedAm(this) }
    fun en(p: Peticion, es: String, ing: String) = if (p.en) ing else es
    fun conf(k: String) = red.conf[k]
    fun rechazo(error: String) = ok("error" to error)
    fun cuando(p: Peticion, t: Long): String {
        val min = (System.currentTimeMillis() - t) / 60_000
        return when {
            min < 60 -> en(p, "hace $min min", "$min min ago")
            min < 24 * 60 -> en(p, "hace ${min / 60} h", "${min / 60} h ago")
            min < 48 * 60 -> en(p, "ayer", "yesterday")
            else -> en(p, "hace ${min / 1440} días", "${min / 1440} days ago")
        }
    }
    fun persona(yo: Usuario, o: Usuario) = obj("id" to o.id, "nombre" to o.nombre(), "marca" to red.marcas[yo.id to o.id])
    @Suppress("UNCHECKED_CAST")
    fun Peticion.entrenos() = yo.datos.getOrPut("entrenos") {
        ((semilla["entrenar"] as? JsonObject)?.get("entrenos") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.toMutableList()
    } as MutableList<JsonObject>
    fun fotosJson(sesion: String) = lista(red.fotos[sesion].orEmpty().map {
        obj("id" to it.id, "url" to "/api/foto/sesion/${it.id}" + (it.segundos?.let { s -> "?video=$s" } ?: ""))
    })

    fun entrada(p: Peticion, e: EntradaAm): JsonObject {
        val yo = p.yo
        val tipos = e.reacciones.values.groupingBy { it }.eachCount()
        return obj(
            "id" to e.id, "usuario" to persona(yo, e.de), "yo" to (e.de == yo), "icono" to e.icono, "texto" to e.texto,
            "cuando" to cuando(p, e.cuando), "ahora" to false, "aplausos" to e.aplausos.size, "aplaudido" to (yo.id in e.aplausos),
            "aplauden" to lista(e.aplausos.mapNotNull { red.porId(it)?.nombre() }),
            "reacciones" to lista(tipos.map { (t, n) -> obj("tipo" to t, "n" to n) }), "miReaccion" to e.reacciones[yo.id],
            "record" to e.record, "guardar" to e.guardar?.let { JsonObject(it + ("hecho" to JsonPrimitive(yo.id in e.guardadaPor))) },
            "mejor" to (red.marcas[yo.id to e.de.id] == "mejor"), "seguido" to ((yo.id to e.de.id) in red.sigue && !red.amigos(yo, e.de)),
            "entreno" to e.entreno,
        )
    }
    fun tipos() = conf("tiposReaccion")
    /** El muro de amigos: lo tuyo, lo de tus amigos (salvo los ocultos) y lo público de quien sigues. */
    fun muroDe(yo: Usuario) = red.entradas.filter { e ->
        red.visible(yo, e) && e.id !in red.ocultas[yo.id].orEmpty() && red.marcas[yo.id to e.de.id] != "oculto" &&
            (e.de == yo || red.amigos(yo, e.de) || (yo.id to e.de.id) in red.sigue)
    }.sortedByDescending { it.cuando }
    fun ciudadDe(u: Usuario) = u.dato("ciudad")
    fun vista(p: Peticion, v: String): List<EntradaAm> = when (v) {
        "ciudad" -> red.entradas.filter { it.publico == "todos" && it.de != p.yo && !red.bloqueado(p.yo, it.de) && ciudadDe(it.de) == ciudadDe(p.yo) }
        "comunidad" -> red.entradas.filter { it.publico == "todos" && !red.bloqueado(p.yo, it.de) }
        else -> muroDe(p.yo)
    }.filter { it.id !in red.ocultas[p.yo.id].orEmpty() }.sortedByDescending { it.cuando }
    /** Una página de 5 tras el cursor `antes` (el id de la última entrada vista). */
    fun paginaDe(xs: List<EntradaAm>, antes: String?): Pair<List<EntradaAm>, String?> {
        val desde = antes?.let { a -> xs.indexOfFirst { it.id == a } + 1 } ?: 0
        val pag = xs.drop(desde).take(5)
        return pag to pag.lastOrNull()?.id?.takeIf { desde + pag.size < xs.size }
    }
    fun preguntaCiudad(p: Peticion) = if (ciudadDe(p.yo) == null && p.yo.id !in red.sinCiudad)
        obj("titulo" to en(p, "¿En qué ciudad entrenas?", "Which city do you train in?"),
            "texto" to en(p, "Verás a la gente que entrena cerca de ti.", "You'll see people who train near you."),
            "boton" to en(p, "Elegir ciudad", "Choose city"), "ruta" to "/ajustes/ciudad") else null
    fun normas(p: Peticion) = obj("aceptadas" to (p.yo.id in red.normas), "titulo" to conf("normas").let { (it as? JsonObject)?.s("titulo") },
        "puntos" to (conf("normas") as? JsonObject)?.get("puntos"))
    fun sugerencias(yo: Usuario) = red.gente(yo).filter { !red.amigos(yo, it) && it.id !in red.descartadas[yo.id].orEmpty() }

    fun fila(p: Peticion, o: Usuario) = obj("id" to o.id, "nombre" to o.nombre(), "estado" to red.estado(p.yo, o), "sigo" to ((p.yo.id to o.id) in red.sigue),
        "ciudad" to o.dato("ciudad"), "meSigue" to ((o.id to p.yo.id) in red.sigue))
    fun muroSesion(id: String) = obj("oculto" to false, "enMuro" to (id in red.muro), "publico" to red.muro[id], "opciones" to lista(listOf("todos", "amigos")))
    fun semana(p: Peticion) = p.entrenos().filter { fecha(it.s("fecha"))?.isAfter(Instant.now().minusSeconds(7 * 86400)) == true }
    fun retoJson(p: Peticion, r: RetoAm): JsonObject {
        val hechos = semana(p).size.coerceAtMost(r.meta)
        return obj("id" to r.id, "tipo" to "reto", "titulo" to r.titulo, "detalle" to r.detalle, "sf" to r.sf, "color" to r.color,
            "progreso" to hechos.toDouble() / r.meta, "cifra" to "$hechos / ${r.meta}", "ruta" to "/progreso/retos",
            "etiqueta" to if (p.yo.id in r.invitados) en(p, "INVITACIÓN", "INVITE") else null)
    }
    fun botones(p: Peticion, r: RetoAm) = lista(listOf(if (p.yo.id in r.miembros) obj("texto" to en(p, "Dejar el reto", "Leave the challenge"), "accion" to "reto.dejar")
        else obj("texto" to en(p, "Unirme", "Join"), "accion" to "reto.unirse", "destacado" to true)))

    /** La pantalla de retos: las fichas de Comunidad, tus retos en curso y tus invitaciones. */
    fun retos(p: Peticion): JsonObject {
        val dias = p.entrenos().mapNotNull { fecha(it.s("fecha"))?.atZone(ZoneOffset.UTC)?.toLocalDate() }.toSet()
        val hoy = LocalDate.now(ZoneOffset.UTC)
        val fichas = red.retos.filter { it.id.startsWith("comunidad-") }.map { r ->
            val base = obj("id" to r.id, "tipo" to r.id, "titulo" to r.titulo, "subtitulo" to r.detalle, "botones" to botones(p, r))
            JsonObject(base + when (r.id) {
                "comunidad-racha" -> {
                    val racha = generateSequence(if (hoy in dias) hoy else hoy.minusDays(1)) { it.minusDays(1) }.takeWhile { it in dias }.count()
                    obj("racha" to obj("valor" to en(p, "$racha días", "$racha days"), "detalle" to en(p, "Entrena hoy para no perderla.", "Train today to keep it.")),
                        "calendario" to obj("rotulo" to en(p, "Tus últimos 14 días", "Your last 14 days"), "dias" to lista((13 downTo 0).map { i ->
                            val d = hoy.minusDays(i.toLong())
                            obj("letra" to "LMXJVSD"[d.dayOfWeek.value - 1].toString(), "fecha" to "${d.dayOfMonth}", "hoy" to (i == 0),
                                "estado" to if (d in dias) "hecho" else if (i == 0) "futuro" else "fallo")
                        })))
                }
                "comunidad-bingo" -> {
                    val casillas = (conf("bingo") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { c ->
                        JsonObject(c + ("hecha" to JsonPrimitive(p.entrenos().any { it.s("deporte") == c.s("k") })))
                    }
                    val hecha = casillas.map { it["hecha"]?.str() == "true" }
                    val lineas = listOf(listOf(0, 1, 2), listOf(3, 4, 5), listOf(6, 7, 8), listOf(0, 3, 6), listOf(1, 4, 7), listOf(2, 5, 8), listOf(0, 4, 8), listOf(2, 4, 6))
                        .filter { l -> l.all { hecha.getOrElse(it) { false } } }
                    obj("tablero" to obj("casillas" to lista(casillas), "lineas" to lista(lineas.map { lista(it) })),
                        "resumen" to obj("valor" to "${hecha.count { it }}/${casillas.size}", "texto" to en(p, "casillas", "squares")))
                }
                else -> {
                    val metas = (conf("metas") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { m ->
                        val lleva = semana(p).count { m.s("k") == "todos" || it.s("deporte") == m.s("k") }
                        val meta = m.num("meta")?.toInt() ?: 1
                        JsonObject(m + obj("lleva" to "$lleva", "meta" to "$meta", "hecha" to (lleva >= meta), "pct" to (100 * lleva / meta).coerceAtMost(100)))
                    }
                    obj("metas" to lista(metas), "resumen" to obj("valor" to "${metas.count { it["hecha"]?.str() == "true" }}/${metas.size}"))
                }
            })
        }
        val mios = red.retos.filter { !it.id.startsWith("comunidad-") && (p.yo.id in it.miembros || p.yo.id in it.invitados) }
        val invitaciones = mios.filter { p.yo.id in it.invitados }.map { r ->
            obj("tipo" to "botones-icono", "botones" to lista(listOf(obj("texto" to en(p, "Aceptar «${r.titulo}»", "Accept “${r.titulo}”"), "sf" to "checkmark",
                "destacado" to true, "accion" to obj("nombre" to "reto.unirse", "campos" to obj("id" to r.id))))))
        }
        return obj("titulo" to en(p, "Retos", "Challenges"), "fichas" to lista(fichas + mios.map { retoJson(p, it) } + invitaciones))
    }

    /** Pantalla genérica para retar a un amigo (o el aviso si no lo es). */
    fun retar(p: Peticion, o: Usuario?): Respuesta {
        if (o == null || red.bloqueado(p.yo, o)) return fallo(404, noEncontrado(p))
        val filas = if (red.amigos(p.yo, o)) listOf(obj("tipo" to "texto", "texto" to en(p, "Elige el reto para ${o.nombre()}.", "Pick the challenge for ${o.nombre()}.")),
            obj("tipo" to "boton", "texto" to en(p, "3 entrenos esta semana", "3 workouts this week"), "sf" to "trophy.fill",
                "accion" to obj("nombre" to "reto.crear", "campos" to obj("con" to o.id))))
        else listOf(obj("tipo" to "texto", "texto" to en(p, "Para retar, tiene que ser tu amigo.", "To challenge them, you need to be friends.")))
        return ok("titulo" to en(p, "Retar a ${o.nombre()}", "Challenge ${o.nombre()}"), "secciones" to lista(listOf(obj("filas" to lista(filas)))))
    }

    /** Las mejores marcas de unos entrenos: la carrera más larga y el mejor ritmo, o el mayor peso por ejercicio. */
    fun marcas(xs: List<JsonObject>, que: String): Map<String, String> = if (que == "correr") {
        val runs = xs.filter { it.s("deporte") == "correr" && (it.num("distanciaKm") ?: 0.0) > 0 }
        listOfNotNull(runs.maxByOrNull { it.num("distanciaKm")!! }?.let { "distancia" to "%.1f km".format(it.num("distanciaKm")) },
            runs.filter { it.num("duracionMin") != null }.minByOrNull { it.num("duracionMin")!! / it.num("distanciaKm")!! }?.let {
                val s = (it.num("duracionMin")!! * 60 / it.num("distanciaKm")!!).roundToInt(); "ritmo" to "%d:%02d /km".format(s / 60, s % 60)
            }).toMap()
    } else xs.flatMap { it.objs("ejercicios") }.groupBy { it.s("nombre").orEmpty() }.mapValues { (_, l) -> "${l.maxOf { it.num("kg") ?: 0.0 }.roundToInt()} kg" }

    fun records(p: Peticion, o: Usuario, que: String, comparar: Boolean): JsonObject {
        val suyas = marcas(red.entradas.filter { it.de == o && red.visible(p.yo, it) }.mapNotNull { it.entreno }, que)
        val mias = if (comparar) marcas(p.entrenos() + red.entradas.filter { it.de == p.yo }.mapNotNull { it.entreno }, que) else emptyMap()
        val nombres = mapOf("distancia" to en(p, "Más lejos", "Longest"), "ritmo" to en(p, "Mejor ritmo", "Best pace"))
        val bandas = (suyas.keys + mias.keys).map { k ->
            obj("corto" to (nombres[k] ?: k), "valor" to if (comparar) "${o.nombre()}: ${suyas[k] ?: "—"}" else suyas[k], "antes" to if (comparar) en(p, "Tú: ${mias[k] ?: "—"}", "You: ${mias[k] ?: "—"}") else null,
                "sf" to if (que == "correr") "trophy.fill" else "medal.fill")
        }
        val amigo = red.amigos(p.yo, o)
        val q = if (que == "correr") "correr" else "gym"
        return obj("titulo" to if (comparar) en(p, "Tú vs ${o.nombre()}", "You vs ${o.nombre()}") else en(p, "Récords de ${o.nombre()}", "${o.nombre()}'s records"), "fichas" to lista(listOfNotNull(
            obj("tipo" to "cabecera-amigo", "id" to o.id, "texto" to o.nombre(), "detalle" to if (q == "gym") "Gym" else en(p, "Correr", "Running")),
            if (bandas.isEmpty()) obj("tipo" to "record", "record" to obj("titulo" to en(p, "Aún sin récords", "No records yet")))
            else obj("tipo" to "record", "record" to obj("lista" to lista(bandas))),
            obj("tipo" to "records-amigo", "tarjetas" to lista(listOf(obj("titulo" to "Gym", "que" to "gym", "ruta" to "/amigos/records/${o.id}?que=gym"),
                obj("titulo" to en(p, "Correr", "Running"), "que" to "correr", "ruta" to "/amigos/records/${o.id}?que=correr"))),
                "retar" to obj("titulo" to en(p, "Retar", "Challenge"), "ruta" to "/progreso/retos/amigos?con=${o.id}", "apagado" to !amigo),
                "vs" to if (comparar) null else obj("titulo" to en(p, "Tú vs ${o.nombre()}", "You vs ${o.nombre()}"), "ruta" to "/progreso/amigos/comparar?de=${o.id}&que=$q")),
        )))
    }

    fun perfil(p: Peticion, id: String): Respuesta {
        val yo = p.yo
        val o = red.porId(id)?.takeIf { !red.bloqueado(yo, it) } ?: return fallo(404, noEncontrado(p))
        val amigo = red.amigos(yo, o)
        val xs = red.entradas.filter { it.de == o && red.visible(yo, it) }.sortedByDescending { it.cuando }
        val ents = xs.mapNotNull { it.entreno }
        val privado = o.perfil["privado"]?.str() == "true"
        return ok(
            "persona" to obj("id" to o.id, "nombre" to o.nombre(), "completo" to o.dato("completo"), "estado" to red.estado(yo, o),
                "sigo" to ((yo.id to o.id) in red.sigue), "ciudad" to o.dato("ciudad")),
            "amigo" to amigo, "entradas" to lista(xs.map { entrada(p, it) }),
            "texto" to if (xs.isEmpty() && !amigo) en(p, "Solo sus amigos ven sus entrenos.", "Only their friends see their workouts.") else null,
            "marca" to if (amigo) red.marcas[yo.id to o.id].orEmpty() else null,
            "records" to obj("gym" to if (ents.any { it["ejercicios"] != null }) en(p, "Sus récords de gym", "Their gym records") else null,
                "correr" to if (ents.any { it.s("deporte") == "correr" }) en(p, "Sus récords corriendo", "Their running records") else null),
            "retos" to lista(red.retos.filter { !it.id.startsWith("comunidad-") && yo.id in it.miembros && (o.id in it.miembros || o.id in it.invitados) }.map { retoJson(p, it) }),
            "seguimiento" to obj("seguidores" to red.seguidores(o), "siguiendo" to red.siguiendo(o)),
            "avisoSeguir" to if (privado && !amigo) en(p, "Solo sus amigos ven sus entrenos.", "Only their friends see their workouts.") else null,
            "rutas" to lista(xs.filter { it.entreno?.get("puntos") != null }.map { e -> obj("nombre" to (e.guardar?.s("sugerido") ?: e.texto), "km" to e.entreno?.num("distanciaKm")) }),
        )
    }

    get("api/movil/amigos") { p ->
        val yo = p.yo
        p.q("perfil")?.let { id -> return@get perfil(p, id) }
        p.q("seguimiento")?.let { que ->
            val xs = red.gente(yo).filter { if (que == "siguiendo") (yo.id to it.id) in red.sigue else (it.id to yo.id) in red.sigue }
            return@get ok("personas" to lista(xs.map { fila(p, it) }), "seguimiento" to obj("seguidores" to red.seguidores(yo), "siguiendo" to red.siguiendo(yo)))
        }
        if (p.q("directorio") != null) {
            val q = p.q("q")?.let(::llano)
            val xs = if (q == null) sugerencias(yo) else red.gente(yo).filter { llano(it.nombre()).contains(q) }
            val desde = p.q("desde")?.toIntOrNull() ?: 0
            val pag = xs.drop(desde).take(4)
            return@get ok("personas" to lista(pag.map { fila(p, it) }), "siguiente" to (desde + pag.size).takeIf { it < xs.size })
        }
        p.q("vista")?.let { v ->
            if (v == "ciudad" && ciudadDe(yo) == null) return@get ok("rotulo" to en(p, "Mi ciudad", "My city"), "entradas" to lista(emptyList()),
                "sinCiudad" to (preguntaCiudad(p) ?: obj("titulo" to en(p, "Elige tu ciudad", "Choose your city"), "boton" to en(p, "Elegir ciudad", "Choose city"), "ruta" to "/ajustes/ciudad")),
                "tiposReaccion" to tipos())
            val (pag, sig) = paginaDe(vista(p, v), p.q("antes"))
            return@get ok("rotulo" to when (v) { "ciudad" -> en(p, "En ${ciudadDe(yo)}", "In ${ciudadDe(yo)}"); "comunidad" -> en(p, "Toda la comunidad", "The whole community"); else -> "" },
                "entradas" to lista(pag.map { entrada(p, it) }), "siguiente" to sig, "tiposReaccion" to tipos(),
                "vacio" to en(p, "Aún no hay entrenos aquí.", "No workouts here yet."))
        }
        val (pag, sig) = paginaDe(muroDe(yo), null)
        val amigos = red.gente(yo).filter { red.amigos(yo, it) }
        val cerca = red.entradas.filter { it.publico == "todos" && it.de != yo && !red.amigos(yo, it.de) && (yo.id to it.de.id) !in red.sigue && ciudadDe(yo) != null && ciudadDe(it.de) == ciudadDe(yo) && !red.bloqueado(yo, it.de) }
        val sug = sugerencias(yo)
        ok(
            "enlace" to "$base/amigo/${yo.codigo()}",
            "solicitudes" to lista(red.solicitudes.filter { it.para == yo }.map { JsonObject(persona(yo, it.de) + ("amistadId" to JsonPrimitive(it.id))) }),
            "enviadas" to lista(red.solicitudes.filter { it.de == yo }.map { persona(yo, it.para) }),
            "amigos" to lista(amigos.map { persona(yo, it) }),
            "muro" to lista(pag.map { entrada(p, it) }), "muroSiguiente" to sig, "tiposReaccion" to tipos(),
            "ocultos" to red.ocultas[yo.id].orEmpty().size, "marcasAmigos" to true, "preguntaCiudad" to preguntaCiudad(p),
            "cerca" to if (cerca.isEmpty()) null else obj("rotulo" to en(p, "Cerca de ti", "Near you"), "entradas" to lista(cerca.map { entrada(p, it) })),
            "descubrir" to if (sug.isEmpty()) null else obj("titulo" to en(p, "Descubrir personas", "Discover people"), "tras" to 2,
                "personas" to lista(sug.map { o -> obj("id" to o.id, "nombre" to o.nombre(), "estado" to red.estado(yo, o), "entrenos" to red.entradas.count { it.de == o }) })),
            "seguimiento" to obj("seguidores" to red.seguidores(yo), "siguiendo" to red.siguiendo(yo)),
            "normas" to normas(p),
        )
    }

    post("api/movil/amigos") { p ->
        val yo = p.yo
        val id = p.s("id").orEmpty()
        val o = red.porId(id)
        val e = red.entradas.firstOrNull { it.id == id }
        val noEsta = en(p, "Esa persona no está en FitXO.", "That person isn't on FitXO.")
        when (p.s("accion")) {
            "seguir" -> {
                if (o == null || o == yo || red.bloqueado(yo, o)) return@post rechazo(noEsta)
                red.sigue += yo.id to o.id
                ok("avisoSeguir" to if (o.perfil["privado"]?.str() == "true" && !red.amigos(yo, o)) en(p, "Solo sus amigos ven sus entrenos.", "Only their friends see their workouts.") else null)
            }
            "dejarDeSeguir" -> { red.sigue -= yo.id to id; ok() }
            "solicitar" -> {
                if (o == null || o == yo || red.bloqueado(yo, o)) return@post rechazo(noEsta)
                when {
                    red.amigos(yo, o) -> ok("estado" to "amigo")
                    red.pendiente(o, yo) != null -> { red.unir(yo, o); ok("estado" to "amigo") }
                    else -> { if (red.pendiente(yo, o) == null) red.solicitudes += SolicitudAm(red.id("am"), yo, o); ok("estado" to "pendiente") }
                }
            }
            "aceptar" -> {
                val s = red.solicitudes.firstOrNull { it.id == id && it.para == yo }
                    ?: return@post rechazo(en(p, "Esa solicitud ya no está pendiente.", "That request is no longer pending."))
                red.unir(yo, s.de); ok()
            }
            "bloquear" -> {
                if (o == null) return@post rechazo(noEsta)
                red.amistades -= setOf(yo.id, o.id)
                red.sigue.removeAll { it == (yo.id to o.id) || it == (o.id to yo.id) }
                red.solicitudes.removeAll { (it.de == yo && it.para == o) || (it.de == o && it.para == yo) }
                red.bloqueos += yo.id to o.id; ok()
            }
            "mejorAmigo", "quitarMejorAmigo", "ocultarAmigo", "mostrarAmigo" -> {
                if (o == null || !red.amigos(yo, o)) return@post rechazo(en(p, "Solo con tus amigos.", "Only with your friends."))
                when (p.s("accion")) {
                    "mejorAmigo" -> red.marcas[yo.id to o.id] = "mejor"
                    "ocultarAmigo" -> red.marcas[yo.id to o.id] = "oculto"
                    else -> red.marcas -= yo.id to o.id
                }
                ok()
            }
            "reaccionar" -> {
                val x = e ?: return@post rechazo(en(p, "Esa entrada ya no está.", "That post is gone."))
                val t = p.s("tipo").orEmpty()
                if (x.reacciones[yo.id] == t) x.reacciones -= yo.id else x.reacciones[yo.id] = t
                ok()
            }
            "aplaudir" -> {
                val x = e ?: return@post rechazo(en(p, "Esa entrada ya no está.", "That post is gone."))
                if (!x.aplausos.remove(yo.id)) x.aplausos += yo.id
                ok()
            }
            "ocultar" -> { red.ocultas.getOrPut(yo.id) { mutableSetOf() } += id; ok() }
            "mostrar" -> { red.ocultas[yo.id]?.remove(id); ok() }
            "guardar" -> {
                val x = e?.takeIf { it.guardar != null } ?: return@post rechazo(en(p, "Eso no se puede guardar.", "That can't be saved."))
                val nombre = p.s("nombre")?.trim().orEmpty().ifEmpty { x.guardar!!.s("sugerido") ?: x.texto }
                x.guardadaPor += yo.id
                @Suppress("UNCHECKED_CAST")
                (yo.datos.getOrPut("guardadas") { mutableListOf<JsonObject>() } as MutableList<JsonObject>) += obj("id" to x.id, "nombre" to nombre, "tipo" to x.guardar!!.s("tipo"))
                ok("ok" to true, "mensaje" to if (x.guardar!!.s("tipo") == "rutina") en(p, "La tienes en tus rutinas como «$nombre».", "It's in your routines as “$nombre”.")
                    else en(p, "La tienes en tus rutas como «$nombre».", "It's in your routes as “$nombre”."))
            }
            "descartarSugerencia" -> { red.descartadas.getOrPut(yo.id) { mutableSetOf() } += id; ok() }
            "normas" -> { red.normas += yo.id; ok() }
            "denunciar" -> {
                if (p.s("motivo").isNullOrBlank()) return@post rechazo(en(p, "Elige un motivo.", "Choose a reason."))
                red.denuncias += obj("de" to yo.id, "tipo" to p.s("tipo"), "id" to id, "motivo" to p.s("motivo"), "texto" to p.s("texto"))
                ok("mensaje" to en(p, "Gracias. Lo revisaremos.", "Thanks. We'll look into it."))
            }
            "buscar" -> {
                val tels = (p.json["contactos"] as? JsonArray).orEmpty().flatMap { (it as? JsonObject)?.get("telefonos") as? JsonArray ?: JsonArray(emptyList()) }
                    .mapNotNull { it.str()?.filter(Char::isDigit)?.takeLast(9)?.takeIf { d -> d.length == 9 } }
                val xs = red.gente(yo).filter { u -> u.dato("telefono")?.filter(Char::isDigit)?.takeLast(9) in tels }
                ok("encontrados" to lista(xs.map { JsonObject(persona(yo, it) + ("estado" to JsonPrimitive(red.estado(yo, it)))) }))
            }
            "agenda" -> {
                val pedidos = (p.json["hashes"] as? JsonArray).orEmpty().mapNotNull { it.str() }.toSet()
                val sal = "fitxo-agenda-v1|"
                val xs = red.gente(yo).mapNotNull { u ->
                    val suyos = listOfNotNull(sha("${sal}email:${u.email}"), u.dato("telefono")?.let { sha("${sal}tel:$it") }).filter { it in pedidos }
                    if (suyos.isEmpty()) null else obj("id" to u.id, "nombre" to u.nombre(), "estado" to red.estado(yo, u), "hashes" to lista(suyos))
                }
                ok("coincidencias" to lista(xs))
            }
            "muro" -> {
                val valor = p.s("valor")
                if (p.entrenos().none { it.s("id") == id }) return@post rechazo(en(p, "Ese entreno no existe.", "That workout doesn't exist."))
                red.entradas.removeAll { it.entreno?.s("id") == id && it.de == yo }
                if (valor == "ocultar") red.muro -= id
                else {
                    red.muro[id] = if (valor == "todos") "todos" else "amigos"
                    val w = p.entrenos().first { it.s("id") == id }
                    red.entradas += EntradaAm(red.id("e"), yo, w.s("nombre") ?: w.s("titulo").orEmpty(), w.s("icono") ?: "figure.run", System.currentTimeMillis(),
                        JsonObject(w + ("fotos" to lista(red.fotos[id].orEmpty().map { "/api/foto/sesion/${it.id}" }))), red.muro[id]!!)
                }
                ok("muro" to muroSesion(id))
            }
            else -> fallo(400, "Acción desconocida: ${p.s("accion")}")
        }
    }

    get("api/movil/amigos/solicitudes") { p ->
        val mias = red.solicitudes.filter { it.para == p.yo }
        ok(
            "solicitudes" to lista(mias.map { s ->
                val comunes = red.gente(p.yo).count { red.amigos(p.yo, it) && red.amigos(s.de, it) }
                obj("amistadId" to s.id, "persona" to persona(p.yo, s.de), "subtitulo" to s.de.dato("ciudad")?.let { en(p, "entrena en $it", "trains in $it") },
                    "aviso" to obj("titulo" to en(p, "${s.de.nombre()} quiere ser tu amigo", "${s.de.nombre()} wants to be your friend"), "detalle" to s.de.dato("ciudad")),
                    "datos" to lista(listOf(obj("valor" to "${red.entradas.count { it.de == s.de }}", "texto" to en(p, "entrenos", "workouts")),
                        obj("valor" to "${red.seguidores(s.de)}", "texto" to en(p, "seguidores", "followers")))),
                    "lineaComunes" to if (comunes > 0) en(p, "$comunes amigos en común", "$comunes friends in common") else null)
            }),
            "pantalla" to lista(mias.filter { !it.vista }.map { it.id }),
            "normas" to normas(p),
        )
    }
    post("api/movil/amigos/solicitudes") { p ->
        red.solicitudes.firstOrNull { it.id == p.s("id") && it.para == p.yo }?.vista = true
        ok()
    }
    post("api/movil/ciudad") { p -> if (p.json["descartar"]?.str() == "true") red.sinCiudad += p.yo.id; ok() }

    get("api/foto/perfil/*") { p ->
        val u = red.porId(p.resto.trim('/')) ?: return@get fallo(404, "No existe")
        Respuesta(200, png(96, 96, Color(0x118F83 + u.id.hashCode() % 0x3F), listOf(u.nombre().take(1))), "image/png")
    }
    get("api/foto/sesion/*") { p ->
        val f = red.fotos.values.flatten().firstOrNull { it.id == p.resto.trim('/') } ?: return@get fallo(404, "No existe")
        Respuesta(200, if (f.segundos == null) f.bytes else png(90, 160, Color.DARK_GRAY, listOf("▶")), if (f.segundos == null) "image/jpeg" else "image/png")
    }
    get("api/video/sesion/*") { p ->
        val f = red.fotos.values.flatten().firstOrNull { it.id == p.resto.trim('/') && it.segundos != null } ?: return@get fallo(404, "No existe")
        Respuesta(200, f.bytes, "video/mp4")
    }

    // ── Compartir un entreno ──
    ampliar("GET api/movil/sesion") { p, j ->
        val id = p.q("id").orEmpty()
        if (p.q("resumen") != "1") return@ampliar j
        val h = p.entrenos().firstOrNull { it.s("id") == id }
        val metros = ((h ?: j).num("distanciaKm") ?: 0.0) * 1000
        val (sal, lle) = red.tramos[id] ?: (true to true)
        JsonObject(j + obj(
            "titulo" to (j.s("titulo") ?: j.s("nombre") ?: j.s("rutina") ?: h?.s("nombre")),
            "fotos" to fotosJson(id), "kcal" to (h ?: j).num("kcal"), "series" to (j.num("sets") ?: j.num("series")),
            "rutaCompartir" to if (metros > 0) obj("metros" to metros.roundToInt(), "salida" to sal, "llegada" to lle) else null,
            "muro" to muroSesion(id),
        ))
    }
    get("api/movil/compartir-imagen") { p ->
        val id = p.q("sesionId").orEmpty()
        val w = p.entrenos().firstOrNull { it.s("id") == id } ?: return@get fallo(404, en(p, "Ese entreno no existe.", "That workout doesn't exist."))
        val post = p.q("formato") == "post"
        val lineas = listOfNotNull(w.s("nombre") ?: w.s("titulo"), w.num("kcal")?.let { "${it.roundToInt()} kcal" },
            p.q("ocultar")?.takeIf { it != "no" }?.let { en(p, "sin $it", "no $it") })
        val foto = red.fotos[id]?.lastOrNull()
        Respuesta(200, png(if (post) 320 else 270, if (post) 400 else 480, if (foto != null) Color(0x33, 0x33, 0x33) else Color(0x11, 0x8F, 0x83),
            lineas, p.q("texto") == "arriba"), "image/png")
    }
    post("api/movil/sesion-foto") { p ->
        if (p.s("accion") == "borrar") {
            red.fotos.values.forEach { l -> l.removeAll { it.id == p.s("fotoId") } }
            return@post ok()
        }
        val id = p.s("sesionId").orEmpty()
        if (p.entrenos().none { it.s("id") == id }) return@post rechazo(en(p, "Ese entreno no existe.", "That workout doesn't exist."))
        val bytes = runCatching { Base64.getDecoder().decode(p.s("imagen").orEmpty()) }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: return@post rechazo(en(p, "La foto ha llegado vacía.", "The photo arrived empty."))
        val f = FotoAm(red.id("f"), bytes, null)
        red.fotos.getOrPut(id) { mutableListOf() } += f
        ok("foto" to obj("id" to f.id, "url" to "/api/foto/sesion/${f.id}"))
    }
    post("api/movil/sesion-video") { p ->
        val id = p.q("sesionId").orEmpty()
        if (p.entrenos().none { it.s("id") == id }) return@post fallo(404, en(p, "Ese entreno no existe.", "That workout doesn't exist."))
        val bytes = p.r.cuerpo.toByteArray()
        val f = FotoAm(red.id("f"), bytes, (bytes.size / 250_000).coerceIn(1, 30))
        red.fotos.getOrPut(id) { mutableListOf() } += f
        ok("foto" to obj("id" to f.id, "url" to "/api/foto/sesion/${f.id}?video=${f.segundos}"))
    }
    post("api/movil/ocultar-ruta") { p ->
        val sal = p.json["salida"]?.let { (it as? JsonPrimitive)?.booleanOrNull } ?: return@post fallo(400, "Falta salida")
        val lle = p.json["llegada"]?.let { (it as? JsonPrimitive)?.booleanOrNull } ?: return@post fallo(400, "Falta llegada")
        red.tramos[p.s("sesionId").orEmpty()] = sal to lle
        ok("ok" to true)
    }
    get("api/movil/foto-pendiente") { p ->
        val hace12h = Instant.now().minusSeconds(12 * 3600)
        val w = p.entrenos().filter { e -> fecha(e.s("fecha"))?.isAfter(hace12h) == true }.maxByOrNull { fecha(it.s("fecha"))!! }
            ?.takeIf { it.s("id") !in red.sinFoto && red.fotos[it.s("id")].isNullOrEmpty() }
        ok("sesionId" to w?.s("id"), "titulo" to (w?.s("nombre") ?: w?.s("titulo")))
    }
    post("api/movil/foto-pendiente") { p -> if (p.s("accion") == "descartar") red.sinFoto += p.s("sesionId").orEmpty(); ok() }

    // ── Retos, récords e invitación por código (pantallas del servidor) ──
    ampliar("GET api/movil/modos") { p, j ->
        JsonObject(j + obj("retos" to red.retos.count { p.yo.id in it.miembros }, "retosInvitaciones" to red.retos.count { p.yo.id in it.invitados }))
    }
    pagina("/progreso/retos") { p, ruta -> if (ruta.startsWith("/progreso/retos/amigos")) retar(p, red.porId(ruta.substringAfter("con=", "").substringBefore('&'))) else ok(retos(p)) }
    pagina("/progreso/amigos") { p, ruta ->
        val q = ruta.substringAfter('?', "").split('&').associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val resto = ruta.removePrefix("/progreso/amigos/").substringBefore('?')
        when {
            resto.startsWith("codigo/") -> {
                val o = red.gente(p.yo).firstOrNull { it.codigo() == resto.removePrefix("codigo/").uppercase() }
                    ?: return@pagina fallo(404, en(p, "Ese código de invitación no existe.", "That invite code doesn't exist."))
                ok("titulo" to en(p, "Invitación", "Invite"), "secciones" to lista(listOf(obj("filas" to lista(listOf(
                    obj("tipo" to "cabecera-amigo", "id" to o.id, "texto" to o.nombre(), "detalle" to en(p, "Te invita a FitXO", "Invites you to FitXO")),
                    obj("tipo" to "botones-icono", "botones" to lista(listOf(obj("texto" to en(p, "Hacernos amigos", "Become friends"), "sf" to "person.badge.plus",
                        "destacado" to true, "activo" to (red.estado(p.yo, o) != "nuevo" && red.estado(p.yo, o) != "aceptar"),
                        "accion" to obj("nombre" to "amigoPorCodigo", "campos" to obj("codigo" to o.codigo())))))),
                ))))))
            }
            resto.startsWith("retar/") -> retar(p, red.entradas.firstOrNull { it.id == resto.removePrefix("retar/") }?.de)
            else -> {
                val o = red.porId(q["de"]) ?: return@pagina fallo(404, noEncontrado(p))
                if (red.bloqueado(p.yo, o)) return@pagina fallo(404, noEncontrado(p))
                ok(records(p, o, q["que"] ?: "gym", resto == "comparar"))
            }
        }
    }
    accion("amigoPorCodigo") { p, c ->
        val o = red.gente(p.yo).firstOrNull { it.codigo() == c.s("codigo")?.uppercase() } ?: return@accion fallo(404, en(p, "Ese código de invitación no existe.", "That invite code doesn't exist."))
        if (red.pendiente(o, p.yo) != null) red.unir(p.yo, o) else if (!red.amigos(p.yo, o) && red.pendiente(p.yo, o) == null) red.solicitudes += SolicitudAm(red.id("am"), p.yo, o)
        ok("abrir" to "/amigos/perfil/${o.id}")
    }
    accion("reto.unirse") { p, c ->
        val r = red.retos.firstOrNull { it.id == c.s("id") } ?: return@accion ok("error" to en(p, "Ese reto ya no existe.", "That challenge is gone."))
        r.invitados -= p.yo.id; r.miembros += p.yo.id; ok()
    }
    accion("reto.dejar") { p, c -> red.retos.firstOrNull { it.id == c.s("id") }?.miembros?.remove(p.yo.id); ok() }
    accion("reto.crear") { p, c ->
        val o = red.porId(c.s("con")) ?: return@accion ok("error" to noEncontrado(p))
        if (!red.amigos(p.yo, o)) return@accion ok("error" to en(p, "Para retar, tiene que ser tu amigo.", "To challenge them, you need to be friends."))
        val r = RetoAm(red.id("r"), en(p, "Tú y ${o.nombre()}: 3 entrenos", "You and ${o.nombre()}: 3 workouts"), en(p, "Esta semana", "This week"), "person.2.fill", "#FF9500", 3)
        r.miembros += p.yo.id; r.invitados += o.id
        red.retos += r
        ok("abrir" to "/progreso/retos")
    }
}

private fun noEncontrado(p: Peticion) = if (p.en) "That person isn't available." else "Esa persona no está disponible."
private fun fecha(f: String?): Instant? = f?.let { runCatching { Instant.parse(it) }.getOrNull() ?: runCatching { LocalDate.parse(it.take(10)).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull() }
