/*
 * Turns the server's JSON for the gym programs screen into typed screen data, then filters, ranks
 * and groups that data for display, and keeps a raw copy of the JSON on disk. `leer` decodes
 * through lenient private readers that accept numbers sent as strings and missing keys, and it
 * falls back to built-in option lists when the server omits the taxonomy. The resulting
 * `PantallaPG` is then passed, together with a `FiltrosPG` and a search string, to `lista`,
 * `recomendado`, `secciones` and the text helpers. `sanear` clears filter ids that no longer exist
 * in that data. The copy helpers swallow every I/O or parse failure.
 */
package com.belradex.fitxo

import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/** Lógica del catálogo de programas de gym. */
object ProgramasGymLogica {

    /** Endpoint del BFF: catálogo de programas + rutinas propias. */
    const val API = "api/movil/pantalla-programas-gym"

    /** Ruta nativa de Entrenar → Programas. */
    const val RUTA = "/entrenar/programas-gym"

    /** Indica si la ruta es la del catálogo (con o sin query). */
    fun esRuta(r: String) = r == RUTA || r.startsWith("$RUTA?")

    /**
     * Rangos de duración en minutos:
     *   30 min o menos · 31-45 min · 46-60 min · Más de 60 min.
     */
    data class Duracion(val id: String, val es: String, val en: String, val de: Int, val a: Int)

    /**
     * Both bounds are inclusive, because `lista` checks `de <= minutos <= a`. A 45-minute program
     * falls in "31-45", and one with 0 minutes falls in "hasta30". A program over 999 minutes
     * matches no range.
     */
    val duraciones = listOf(
        Duracion("hasta30", "30 min o menos", "30 min or less", 0, 30),
        Duracion("31-45", "31–45 min", "31–45 min", 31, 45),
        Duracion("46-60", "46–60 min", "46–60 min", 46, 60),
        Duracion("mas60", "Más de 60 min", "Over 60 min", 61, 999),
    )

    /** Tipos de respaldo cuando el servidor no manda `tipos`. */
    private val tiposConocidos = listOf(
        OpcionPG("fullbody", "Full body"),
        OpcionPG("torso-pierna", "Torso / pierna"),
        OpcionPG("ppl", "Empuje, tirón, pierna"),
        OpcionPG("weider", "Por grupos"),
        OpcionPG("pecho", "Pecho"),
        OpcionPG("espalda", "Espalda"),
        OpcionPG("pierna", "Pierna"),
        OpcionPG("gluteos", "Glúteos"),
        OpcionPG("hombro", "Hombro"),
        OpcionPG("brazos", "Brazos"),
        OpcionPG("core", "Core"),
    )

    // ── Lectura flexible (los números llegan a veces como "3") ─────────────

    private fun JsonObject.texto(k: String): String {
        (this[k] as? JsonPrimitive)?.let { p ->
            if (p.isString) return p.content
            // Whole numbers lose their decimal part, so 3.0 becomes "3", while 2.5 stays "2.5".
            // The 1e15 limit keeps the Long conversion exact.
            p.doubleOrNull?.let { n ->
                return if (n == Math.rint(n) && abs(n) < 1e15) n.toLong().toString() else n.toString()
            }
            // Booleans come back as their literal content, "true" or "false".
            p.booleanOrNull?.let { return p.content }
        }
        // A missing key, an array, an object or a JSON null all yield the empty string.
        return ""
    }

    /**
     * Returns null instead of an empty string, so a missing or blank value reads as absent.
     */
    private fun JsonObject.textoONull(k: String): String? = texto(k).takeIf { it.isNotEmpty() }

    private fun JsonObject.entero(k: String): Int {
        // A missing key, an object or an array counts as 0.
        val p = this[k] as? JsonPrimitive ?: return 0
        // `doubleOrNull` also parses string primitives, so "3" gives 3. Halves round up, so 2.5
        // gives 3. The 1e9 limit keeps the value inside the Int range.
        p.doubleOrNull?.let { if (abs(it) < 1e9) return it.roundToInt() }
        // Large or non-numeric values end here; for example, "5000000000" fails `toIntOrNull` and
        // gives 0.
        return p.content.trim().toIntOrNull() ?: 0
    }

    private fun JsonObject.siNo(k: String): Boolean {
        // A missing key reads as false.
        val p = this[k] as? JsonPrimitive ?: return false
        // Accepts real booleans and also the strings "true" and "false".
        p.booleanOrNull?.let { return it }
        // Any non-zero number is true; "0" and non-numeric text are false.
        return (p.doubleOrNull ?: 0.0) != 0.0
    }

    /**
     * Keeps only string elements, so numbers inside the array are dropped.
     */
    private fun JsonObject.textos(k: String): List<String> =
        (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            ?: emptyList()

    /**
     * Drops array elements that are not objects.
     */
    private fun JsonObject.lista(k: String): List<JsonObject> =
        (this[k] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

    /** Quita la almohadilla de una etiqueta (delegado en [FitnessLogica]). */
    fun sinAlmohadilla(t: String): String = FitnessLogica.sinAlmohadilla(t)

    /**
     * The label falls back to the id, and entries without an id are discarded.
     */
    private fun JsonObject.opciones(k: String) =
        lista(k).map { OpcionPG(it.texto("id"), it.texto("label").ifEmpty { it.texto("id") }) }
            .filter { it.id.isNotEmpty() }

    // ── Decodificación ──────────────────────────────────────────────────────

    private fun programa(x: JsonObject, en: Boolean): ProgramaPG {
        // The id falls back to the title, so the default card route below still gets a value.
        val id = x.texto("id").ifEmpty { x.texto("titulo") }
        val titulo = x.texto("titulo")
        // Material sin vacíos ni repetidos; la comparación ignora mayúsculas.
        val claves = mutableSetOf<String>()
        // " Mancuernas" and "mancuernas" collapse to one entry, and the first spelling wins.
        val material = x.textos("material")
            .map { sinAlmohadilla(it.trim()) }
            .filter { it.isNotEmpty() && claves.add(it.lowercase(Locale.ROOT)) }
        val dias = x.entero("dias")
        val minutos = x.entero("minutos")
        // A summary is built only when the server sends none. For example, dias 3 and minutos 45
        // give "3 días · 45 min", while dias 0 gives an empty summary.
        val detalle = x.texto("detalle").ifEmpty {
            if (dias <= 0) ""
            else {
                val base = if (en) {
                    if (dias == 1) "1 day" else "$dias days"
                } else {
                    if (dias == 1) "1 día" else "$dias días"
                }
                if (minutos > 0) "$base · $minutos min" else base
            }
        }
        // When the server sends no route, the default card route URL-encodes the id, which turns
        // spaces into "+".
        return ProgramaPG(
            id = id,
            titulo = titulo,
            estilo = x.texto("estilo"),
            nivel = x.texto("nivel"),
            objetivo = x.texto("objetivo"),
            dias = dias,
            minutos = minutos,
            semanas = x.entero("semanas"),
            autor = x.texto("autor"),
            detalle = detalle,
            texto = x.texto("texto"),
            etiquetas = x.textos("etiquetas").map { sinAlmohadilla(it) },
            foto = x.texto("foto"),
            fotoAncha = x.texto("fotoAncha"),
            ruta = x.texto("ruta").ifEmpty { "/entrenar/programas-gym/ficha?id=" + URLEncoder.encode(id, "UTF-8") },
            activo = x.siNo("activo"),
            tipos = x.textos("tipos"),
            material = material,
            grupo = x.texto("grupo"),
            fotoClara = x.texto("fotoClara"),
            fotoClaraAncha = x.texto("fotoClaraAncha"),
        )
    }

    /**
     * Unlike programs, the default routine route inserts the id without encoding.
     */
    private fun rutina(x: JsonObject, en: Boolean): RutinaPG = RutinaPG(
        id = x.texto("id"),
        nombre = x.texto("nombre").ifEmpty { if (en) "Routine" else "Rutina" },
        detalle = x.texto("detalle"),
        primarios = x.textos("primarios"),
        secundarios = x.textos("secundarios"),
        ruta = x.texto("ruta").ifEmpty { "/entrenar/rutinas/${x.texto("id")}" },
    )

    /** Lee la pantalla. Acepta JSON viejo: sin taxonomía → fallbacks locales. */
    fun leer(o: JsonObject, en: Boolean = false): PantallaPG {
        // Programs are decoded first because the `tipos` fallback is derived from them.
        val programas = o.lista("programas").map { programa(it, en) }
        // These fallback labels are Spanish even when `en` is true.
        val estilos = o.opciones("estilos").ifEmpty {
            listOf(
                OpcionPG("clasico", "Clásicos"),
                OpcionPG("moderno", "Modernos"),
                OpcionPG("mayores50", "Mayores de 50"),
                OpcionPG("sesion", "Sesiones sueltas"),
            )
        }
        // Without server types, only known types that some program actually uses are offered; type
        // ids outside `tiposConocidos` get no option.
        val tipos = o.opciones("tipos").ifEmpty {
            val usados = programas.flatMap { it.tipos }.toSet()
            tiposConocidos.filter { it.id in usados }
        }
        val niveles = o.opciones("niveles").ifEmpty {
            listOf(
                OpcionPG("principiante", "Principiante"),
                OpcionPG("medio", "Medio"),
                OpcionPG("avanzado", "Avanzado"),
            )
        }
        val objetivos = o.opciones("objetivos").ifEmpty {
            listOf(
                OpcionPG("hipertrofia", "Músculo"),
                OpcionPG("fuerza", "Fuerza"),
                OpcionPG("powerbuilding", "Fuerza y músculo"),
                OpcionPG("recomposicion", "Recomposición"),
                OpcionPG("salud", "Salud"),
            )
        }
        // The recommendation becomes an (id, reason) pair and is dropped when the id is empty.
        val recomendado = (o["recomendado"] as? JsonObject)?.let { it.texto("id") to it.texto("motivo") }
            ?.takeIf { it.first.isNotEmpty() }
        // The active program is kept if it has either an id or a title.
        val programaActivo = (o["programaActivo"] as? JsonObject)?.let {
            ActivoPG(it.texto("id"), it.texto("titulo"), it.texto("detalle"), it.texto("ruta"))
        }?.takeIf { it.id.isNotEmpty() || it.titulo.isNotEmpty() }
        // `gimnasio` is null when the key is missing or is not an object.
        val gimnasio = (o["gimnasio"] as? JsonObject)?.let {
            GimnasioPG(
                hay = it.siNo("hay"),
                id = it.texto("id"),
                nombre = it.texto("nombre"),
                detalle = it.texto("detalle"),
                // null si el servidor no la manda.
                piezas = (it["piezas"] as? JsonPrimitive)?.doubleOrNull?.toInt(),
            )
        }
        // Server groups without an id or without program ids are discarded.
        return PantallaPG(
            estilos = estilos,
            niveles = niveles,
            objetivos = objetivos,
            tipos = tipos,
            nivelUsuario = o.textoONull("nivelUsuario"),
            programas = programas,
            recomendado = recomendado,
            programaActivo = programaActivo,
            mias = o.lista("mias").map { rutina(it, en) },
            compartidas = o.lista("compartidas").map { rutina(it, en) },
            nuevaRuta = o.texto("nuevaRuta").ifEmpty { "/entrenar/rutinas/nueva/editar" },
            todasRuta = o.texto("todasRuta").ifEmpty { "/entrenar/rutinas" },
            gimnasio = gimnasio,
            grupos = o.lista("grupos").map { g ->
                GrupoPG(g.texto("id"), g.texto("label").ifEmpty { g.texto("id") }, g.textos("ids"))
            }.filter { it.id.isNotEmpty() && it.ids.isNotEmpty() },
        )
    }

    /** Aviso de gimnasio: sin gimnasio, o gimnasio vacío (tipo, id, nombre). */
    fun avisoGimnasio(g: GimnasioPG?): Triple<String, String, String>? {
        // Returns null when there is no gym data, meaning no warning is shown.
        g ?: return null
        // The user has no gym at all, which produces the "sinGimnasio" warning with empty id and
        // name.
        if (!g.hay) return Triple("sinGimnasio", "", "")
        // A gym without an id produces no warning.
        if (g.id.isEmpty()) return null
        // When the server omits `piezas`, the count is inferred from the detail text: a "Vacío" or
        // "Empty" prefix means 0, and anything else means 1.
        val piezas = g.piezas ?: if (g.detalle.startsWith("Vacío") || g.detalle.startsWith("Empty")) 0 else 1
        // Only a gym with zero or fewer pieces produces the "vacio" warning.
        if (piezas <= 0) return Triple("vacio", g.id, g.nombre)
        return null
    }

    // ── Filtros (lógica pura) ───────────────────────────────────────────────

    private fun coincide(q: String, textos: List<String>): Boolean {
        // The query and every text go through the same normalization before the substring test.
        val n = FitnessLogica.normal(q.trim())
        // An empty or blank query matches everything.
        if (n.isEmpty()) return true
        return textos.any { FitnessLogica.normal(it).contains(n) }
    }

    /**
     * Lista de programas según filtros y búsqueda. Con `conNivel = false`
     * no se filtra por nivel.
     */
    fun lista(d: PantallaPG, f: FiltrosPG, buscar: String, conNivel: Boolean = true): List<ProgramaPG> {
        // An unknown or empty duration id gives null, which disables the duration filter.
        val rango = duraciones.firstOrNull { it.id == f.duracion }
        // All conditions must hold. Empty filter fields are skipped, and `dias` is compared as
        // text, so the filter "3" matches a program with 3 days.
        return d.programas.filter { pg ->
            (f.tipo.isEmpty() || f.tipo in pg.tipos) &&
                (f.estilo.isEmpty() || pg.estilo == f.estilo) &&
                (!conNivel || f.nivel.isEmpty() || pg.nivel == f.nivel) &&
                (f.objetivo.isEmpty() || pg.objetivo == f.objetivo) &&
                (f.dias.isEmpty() || pg.dias.toString() == f.dias) &&
                (rango == null || (pg.minutos >= rango.de && pg.minutos <= rango.a)) &&
                // Búsqueda: título, texto, autor, etiquetas, material y labels de tipo.
                coincide(
                    buscar,
                    listOf(pg.titulo, pg.texto, pg.autor) + pg.etiquetas + pg.material +
                        pg.tipos.mapNotNull { id -> d.tipos.firstOrNull { it.id == id }?.label },
                )
        }
    }

    /**
     * Routines match on their name and detail only.
     */
    fun rutinas(xs: List<RutinaPG>, buscar: String): List<RutinaPG> =
        xs.filter { r -> coincide(buscar, listOf(r.nombre, r.detalle)) }

    /**
     * Programa destacado: el recomendado del servidor si sigue visible (o, con
     * `nivelPorDefecto`, si aparece sin filtrar por nivel); si no, el de tu
     * nivel que no sea el activo; si no, el primero que no sea el activo.
     */
    fun recomendado(d: PantallaPG, l: List<ProgramaPG>, f: FiltrosPG, buscar: String, nivelPorDefecto: Boolean): ProgramaPG? {
        // When the recommended id is still in the visible list, it is returned first.
        d.recomendado?.first?.let { id ->
            l.firstOrNull { it.id == id }?.let { return it }
            // With the default level, the recommendation can still win when only the level filter
            // hid it.
            if (nivelPorDefecto) {
                lista(d, f, buscar, conNivel = false).firstOrNull { it.id == id }?.let { return it }
            }
        }
        // Next choice: the first visible program at the user's level that is not active.
        d.nivelUsuario?.let { n -> l.firstOrNull { it.nivel == n && !it.activo } }?.let { return it }
        // Last resort: the first non-active program, or else the first program even if it is
        // active; an empty list gives null.
        return l.firstOrNull { !it.activo } ?: l.firstOrNull()
    }

    /**
     * Secciones de «Elegir programa»: por los `grupos` del servidor (en su
     * orden y con su label); si faltan, por estilos.
     */
    fun secciones(d: PantallaPG, resto: List<ProgramaPG>, en: Boolean): List<SeccionPG> {
        // If ids repeat, the last program with that id wins.
        val porId = resto.associateBy { it.id }
        // Group mode follows each group's own id order, skips ids not present in `resto`, and may
        // place one program in several sections.
        val base = if (d.grupos.isNotEmpty()) {
            d.grupos.map { g ->
                SeccionPG(g.id, g.label, familia = g.id, programas = g.ids.mapNotNull { porId[it] })
            }
        } else {
            // Style mode uses `familia = null` and keeps the catalog order inside each style.
            d.estilos.map { e ->
                SeccionPG(e.id, e.label, familia = null, programas = resto.filter { it.estilo == e.id })
            }
        }.filter { it.programas.isNotEmpty() }
        // Los programas que no caen en ninguna sección salen al final; así nada
        // queda invisible.
        val puestos = base.flatMap { s -> s.programas.map { it.id } }.toSet()
        // Programs missing from every non-empty section are collected here.
        val sinSeccion = resto.filter { it.id !in puestos }
        val sobrantes = if (sinSeccion.isEmpty()) emptyList() else listOf(
            SeccionPG("_otros", if (en) "More programmes" else "Más programas", familia = null, programas = sinSeccion),
        )
        // The "_otros" section is added only when something was left over.
        return base + sobrantes
    }

    // ── Vistas derivadas ────────────────────────────────────────────────────

    fun fotoPequena(p: ProgramaPG) = p.fotoClara.ifEmpty { p.foto }
    /**
     * The light wide photo comes first, then the wide photo, then the plain photo.
     */
    fun fotoGrande(p: ProgramaPG) = p.fotoClaraAncha.ifEmpty { p.fotoAncha.ifEmpty { p.foto } }

    /** Detalle y nivel de la tarjeta, los que no estén vacíos. */
    fun detalleTarjeta(p: ProgramaPG, d: PantallaPG): String {
        // Shows the level label, or the raw id when it has no label, and skips empty parts so no
        // stray " · " appears.
        val nivel = if (p.nivel.isEmpty()) "" else nombreNivel(d, p.nivel)
        return listOf(p.detalle, nivel).filter { it.isNotEmpty() }.joinToString(" · ")
    }

    /**
     * Días distintos que existen en el catálogo, en orden creciente, como
     * par (valor, etiqueta).
     */
    fun opcionesDias(d: PantallaPG, en: Boolean): List<Pair<String, String>> =
        d.programas.map { it.dias }.filter { it > 0 }.toSortedSet().map { n ->
            val v = when (en) {
                // The sorted set removes duplicates and zero days; for example, days [3, 4, 3, 0]
                // give ("3", "3 días") and ("4", "4 días").
                true -> if (n == 1) "1 day" else "$n days"
                else -> if (n == 1) "1 día" else "$n días"
            }
            n.toString() to v
        }

    /** Añade el nivel a la ruta si no lo lleva ya. */
    fun conNivel(ruta: String, nivel: String): String =
        if (nivel.isEmpty() || "nivel=" in ruta) ruta
        else ruta + (if ("?" in ruta) "&" else "?") + "nivel=" + nivel

    /** Subtítulo de la tarjeta grande del destacado: detalle · semanas · nivel. */
    fun subtitulo(p: ProgramaPG, d: PantallaPG, en: Boolean): String = listOf(
        p.detalle,
        if (p.semanas > 0 && "semana" !in p.detalle && "week" !in p.detalle) {
            // Weeks are added only when the detail does not already mention them; the check is a
            // case-sensitive substring test.
            if (en) "${p.semanas} weeks" else "${p.semanas} semanas"
        } else "",
        if (p.nivel.isEmpty()) "" else nombreNivel(d, p.nivel),
    ).filter { it.isNotEmpty() }.joinToString(" · ")

    /**
     * Falls back to the raw id when the level has no label.
     */
    fun nombreNivel(d: PantallaPG, id: String) = d.niveles.firstOrNull { it.id == id }?.label ?: id

    /**
     * Joins the list with commas and then encodes the whole string, so commas travel as %2C.
     */
    private fun codificarLista(xs: List<String>) = URLEncoder.encode(xs.joinToString(","), "UTF-8")

    /** Miniatura muscular de rutina propia. */
    fun muneco(r: RutinaPG): String =
        "/api/foto/cuerpo?p=" + codificarLista(r.primarios) + "&s=" + codificarLista(r.secundarios) + "&v=xo2"

    /** Resumen de los filtros activos: estilo · objetivo · días · duración. */
    fun resumenFiltros(d: PantallaPG, f: FiltrosPG, en: Boolean): String = listOfNotNull(
        d.estilos.firstOrNull { it.id == f.estilo }?.label,
        d.objetivos.firstOrNull { it.id == f.objetivo }?.label,
        f.dias.takeIf { it.isNotEmpty() }?.let { v ->
            when (en) {
                // The day text reuses the raw filter value. Style or goal ids that are not in the
                // data are left out of the summary.
                true -> if (v == "1") "1 day" else "$v days"
                else -> if (v == "1") "1 día" else "$v días"
            }
        },
        duraciones.firstOrNull { it.id == f.duracion }?.let { if (en) it.en else it.es },
    ).joinToString(" · ")

    /**
     * Vacía los filtros cuyo valor ya no existe en los datos de la pantalla.
     */
    fun sanear(d: PantallaPG, f: FiltrosPG) = f.copy(
        tipo = f.tipo.takeIf { it.isEmpty() || d.tipos.any { x -> x.id == it } }.orEmpty(),
        estilo = f.estilo.takeIf { it.isEmpty() || d.estilos.any { x -> x.id == it } }.orEmpty(),
        nivel = f.nivel.takeIf { it.isEmpty() || d.niveles.any { x -> x.id == it } }.orEmpty(),
        objetivo = f.objetivo.takeIf { it.isEmpty() || d.objetivos.any { x -> x.id == it } }.orEmpty(),
        dias = f.dias.takeIf { it.isEmpty() || d.programas.any { x -> x.dias.toString() == it } }.orEmpty(),
        duracion = f.duracion.takeIf { it.isEmpty() || duraciones.any { x -> x.id == it } }.orEmpty(),
    )

    // ── Copia offline ───────────────────────────────────────────────────────

    private fun fichero(c: Context) = File(c.filesDir, "programas-gym.json")

    /**
     * Any write failure is ignored, so saving never throws.
     */
    fun guardarCopia(c: Context, o: JsonObject) {
        runCatching { fichero(c).writeText(o.toString()) }
    }

    /**
     * Returns null when the file is missing, unreadable, not valid JSON or not an object.
     */
    fun leerCopia(c: Context): JsonObject? =
        runCatching { Red.json.parseToJsonElement(fichero(c).readText()).jsonObject }.getOrNull()
}
