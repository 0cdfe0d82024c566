/*
 * Reads one JSON object into immutable typed lists (pistas, remontes, aparcamientos, recorridos,
 * servicios, sitios) plus a few header values, all computed once while the constructor runs. Each
 * list is filled by a leer* function that maps one element to a data class, or returns null to
 * drop an element that lacks a required id, name or two-number punto. The lookup functions by id
 * then search those lists; pistas and remontes are first indexed in maps. The companion has two
 * entry points: de parses raw text and turns any failure into null, while valida wraps an already
 * parsed object and rejects one with neither pistas nor remontes.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Every property is derived from json during construction, so lookups never re-parse it; a
 * malformed element only shrinks its list and never aborts the whole object.
 */
class EsquiPlano3DEstacion(val json: JsonObject) {

    // ── modelos ──────────────────────────────────────────────────────

    data class Mejor(val segundos: Double, val kmh: Double, val metros: Double, val fecha: String, val ruta: String)

    /**
     * veces and dias fall back to 0 when absent or non-finite; a fractional value is truncated, so
     * 3.9 becomes 3.
     */
    data class TuyoPista(val veces: Int, val dias: Int, val mejor: Mejor?)

    /**
     * A nota whose texto is missing or empty is dropped entirely; sf falls back to "info.circle".
     */
    data class NotaPista(val texto: String, val sf: String)

    /**
     * Requires id and nombre; hex falls back to "#8A8F98" and oficial to false, while the other
     * scalars stay null when absent.
     */
    data class Pista(
        val id: String,
        val n: String?,
        val nombre: String,
        val color: String?,
        val hex: String,
        val colorNombre: String?,
        val dificultad: String?,
        val zona: String?,
        val oficial: Boolean,
        val longitudM: Double?,
        val desnivelM: Double?,
        val medidas: String?,
        val cotaSalida: Double?,
        val cotaLlegada: Double?,
        val pendientePct: Double?,
        val lineas: List<String>,
        val llegarRemontes: List<String>,
        val llegarPor: List<String>,
        val tuyo: TuyoPista?,
        val imagenPlano: String?,
        val vistaPlano: String?,
        val nota: NotaPista?,
    )

    /**
     * Requires id and nombre; tipo falls back to "remonte" and sf to "arrow.up.right"; veces stays
     * null without a "tuyo" block, unlike the 0 default in TuyoPista.
     */
    data class Remonte(
        val id: String,
        val n: String?,
        val nombre: String,
        val clase: String?,
        val tipo: String,
        val tipoNombre: String?,
        val sf: String,
        val oficial: Boolean,
        val desnivelM: Double?,
        val longitudM: Double?,
        val cotaBase: Double?,
        val cotaCima: Double?,
        val lineas: List<String>,
        val pistas: List<String>,
        val veces: Int?,
        val imagenPlano: String?,
        val vistaPlano: String?,
    )

    /**
     * principal is true only for an exact, case-sensitive clase of "principal".
     */
    data class Aparcamiento(
        val id: String,
        val nombre: String?,
        val tipo: String,
        val punto: List<Double>,
        val plazas: Int?,
        val precio: String?,
        val horario: String?,
        val nota: String?,
        val clase: String?,
        val web: String?,
        val tarifas: Tarifas?,
    ) { val principal get() = clase == "principal" }

    /**
     * Exists only when both titulo and url are present; boton falls back to titulo.
     */
    data class Tarifas(
        val titulo: String,
        val gratis: String?,
        val filas: List<Pair<String, String>>,
        val rango: String?,
        val nota: String?,
        val boton: String,
        val url: String,
    )

    /**
     * pistas holds only the names of the listed pistas, in their given order; km falls back to
     * 0.0.
     */
    data class Recorrido(
        val id: String,
        val nombre: String,
        val km: Double,
        val metros: Double?,
        val desnivel: Double?,
        val pistas: List<String>,
        val hex: String,
    )

    data class Sitio(
        val id: String,
        val tipo: String,
        val titulo: String,
        val sf: String,
        val hex: String,
        val nombre: String?,
        val zona: String?,
        val punto: List<Double>,
        val hotel: String?,
        val plano: PlanoSitio?,
    )

    /**
     * Built only when numero is a finite number; nombre and calle fall back to empty strings.
     */
    data class PlanoSitio(val numero: Int, val nombre: String, val calle: String)

    data class Servicio(
        val id: String,
        val tipo: String,
        val titulo: String,
        val sf: String,
        val hex: String,
        val nombre: String?,
        val punto: List<Double>,
        val restaurante: String?,
        val nota: String?,
        val escuela: String?,
        val alquiler: String?,
    )

    data class Plano(val fuente: String, val fecha: String, val url: String)

    /** El plano solo cuenta si trae "url". */
    val plano: Plano? = json.o("plano")?.let { p -> p.s("url")?.let { Plano(p.s("fuente") ?: "", p.s("fecha") ?: "", it) } }
    /**
     * Null when there is no "cotas" block or it has no fuente.
     */
    val fuenteCotas: String? = json.o("cotas")?.s("fuente")
    val restaurantes: String? = json.s("restaurantes")
    /**
     * Falls back to the OpenStreetMap credit when the key is absent.
     */
    val atribucion: String = json.s("atribucion") ?: "© colaboradores de OpenStreetMap"
    val atribucionPlano: String? = json.s("atribucionPlano")

    // ── datos generales ──────────────────────────────────────────────
    val id: String = json.s("id") ?: ""
    val nombre: String = json.s("nombre") ?: ""
    /**
     * Non-numeric entries are dropped first, and the box is kept only if exactly four numbers
     * remain; otherwise it is null.
     */
    val cajaPueblo: List<Double>? = json.o("pueblo")?.dobles("caja")?.takeIf { it.size == 4 }

    /**
     * Elements without the required keys are skipped silently, and the remaining ones keep their
     * source order.
     */
    val pistas: List<Pista> = json.objs("pistas").mapNotNull { leerPista(it) }
    val remontes: List<Remonte> = json.objs("remontes").mapNotNull { leerRemonte(it) }
    val aparcamientos: List<Aparcamiento> = json.objs("aparcamientos").mapNotNull { leerAparcamiento(it) }
    val recorridos: List<Recorrido> = json.objs("recorridos").mapNotNull { leerRecorrido(it) }
    /** Servicios sueltos más los sitios de cada parque. */
    val servicios: List<Servicio> =
        json.objs("servicios").mapNotNull { leerServicio(it) } +
            json.objs("parques").flatMap { p -> p.objs("sitios").mapNotNull { leerServicio(it) } }
    /** Sitios del bloque "pueblo". */
    val sitios: List<Sitio> = json.o("pueblo")?.objs("sitios")?.mapNotNull { leerSitio(it) } ?: emptyList()

    // ── consultas por id ─────────────────────────────────────────────
    fun pista(id: String?): Pista? = id?.let { porPista[it] }
    fun remonte(id: String?): Remonte? = id?.let { porRemonte[it] }
    /**
     * Linear scan in which the first matching id wins; a null id returns null without searching.
     */
    fun aparcamiento(id: String?): Aparcamiento? = id?.let { i -> aparcamientos.firstOrNull { it.id == i } }
    fun recorrido(id: String?): Recorrido? = id?.let { i -> recorridos.firstOrNull { it.id == i } }
    fun servicio(id: String?): Servicio? = id?.let { i -> servicios.firstOrNull { it.id == i } }
    fun sitio(id: String?): Sitio? = id?.let { i -> sitios.firstOrNull { it.id == i } }
    /**
     * Initialised after pistas, because property initialisers run in textual order. associateBy
     * keeps the last element for a repeated id, so two pistas with id "a" resolve to the second
     * one, whereas the firstOrNull lookups return the first match.
     */
    private val porPista: Map<String, Pista> = pistas.associateBy { it.id }
    private val porRemonte: Map<String, Remonte> = remontes.associateBy { it.id }

    // ── decode ───────────────────────────────────────────────────────

    private fun JsonObject.entero(k: String): Int? = d(k)?.let { if (it.isFinite()) it.toInt() else null }
    private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
    /**
     * Non-numeric elements are dropped instead of failing. String primitives whose content parses
     * as a number are kept too, so ["x", 1, "2"] gives [1.0, 2.0] and still passes a size check of
     * 2.
     */
    private fun JsonObject.dobles(k: String): List<Double>? = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
    /**
     * Keeps only string primitives; numbers, booleans, JSON null and nested values are discarded,
     * and the result is never null.
     */
    private fun JsonObject.textos(k: String): List<String> =
        a(k).mapNotNull { (it as? JsonPrimitive)?.takeIf { e -> e.isString }?.content }

    private fun leerPista(o: JsonObject): Pista? {
        val id = o.s("id") ?: return null
        val nombre = o.s("nombre") ?: return null
        // A "mejor" block without segundos makes only mejor null; tuyo is still built with its
        // counts.
        val tuyo = o.o("tuyo")?.let { t ->
            TuyoPista(
                veces = t.entero("veces") ?: 0,
                dias = t.entero("dias") ?: 0,
                mejor = t.o("mejor")?.let { m ->
                    Mejor(
                        m.d("segundos") ?: return@let null,
                        m.d("kmh") ?: 0.0, m.d("metros") ?: 0.0,
                        m.s("fecha") ?: "", m.s("ruta") ?: "",
                    )
                },
            )
        }
        // Without the takeIf, an empty texto would produce a nota with nothing to show.
        val nota = o.o("nota")?.let {
            val texto = it.s("texto")?.takeIf { t -> t.isNotEmpty() } ?: return@let null
            NotaPista(texto, it.s("sf") ?: "info.circle")
        }
        // The "llegar" block is read twice, and each of its two lists is empty when the block or
        // its key is missing.
        return Pista(
            id = id, n = o.s("n"), nombre = nombre,
            color = o.s("color"), hex = o.s("hex") ?: "#8A8F98", colorNombre = o.s("colorNombre"),
            dificultad = o.s("dificultad"), zona = o.s("zona"), oficial = o.bool("oficial") ?: false,
            longitudM = o.d("longitudM"), desnivelM = o.d("desnivelM"), medidas = o.s("medidas"),
            cotaSalida = o.d("cotaSalida"), cotaLlegada = o.d("cotaLlegada"), pendientePct = o.d("pendientePct"),
            lineas = o.textos("lineas"),
            llegarRemontes = o.o("llegar")?.textos("remontes") ?: emptyList(),
            llegarPor = o.o("llegar")?.textos("por") ?: emptyList(),
            tuyo = tuyo,
            imagenPlano = o.s("imagenPlano"), vistaPlano = o.s("vistaPlano"), nota = nota,
        )
    }

    private fun leerRemonte(o: JsonObject): Remonte? {
        val id = o.s("id") ?: return null
        val nombre = o.s("nombre") ?: return null
        return Remonte(
            id = id, n = o.s("n"), nombre = nombre,
            clase = o.s("clase"), tipo = o.s("tipo") ?: "remonte", tipoNombre = o.s("tipoNombre"),
            sf = o.s("sf") ?: "arrow.up.right", oficial = o.bool("oficial") ?: false,
            desnivelM = o.d("desnivelM"), longitudM = o.d("longitudM"),
            cotaBase = o.d("cotaBase"), cotaCima = o.d("cotaCima"),
            lineas = o.textos("lineas"), pistas = o.textos("pistas"),
            veces = o.o("tuyo")?.entero("veces"),
            imagenPlano = o.s("imagenPlano"), vistaPlano = o.s("vistaPlano"),
        )
    }

    private fun leerAparcamiento(o: JsonObject): Aparcamiento? {
        val id = o.s("id") ?: return null
        // Needs exactly two numeric coordinates after filtering; otherwise the whole aparcamiento
        // is skipped.
        val punto = o.dobles("punto")?.takeIf { it.size == 2 } ?: return null
        val tarifas = o.o("tarifas")?.let { t ->
            val titulo = t.s("titulo") ?: return@let null
            val url = t.s("url") ?: return@let null
            // Rows without texto are dropped, and a row without valor pairs its texto with "".
            Tarifas(
                titulo = titulo, gratis = t.s("gratis"),
                filas = t.objs("filas").mapNotNull { f -> f.s("texto")?.let { it to (f.s("valor") ?: "") } },
                rango = t.s("rango"), nota = t.s("nota"),
                boton = t.s("boton") ?: titulo, url = url,
            )
        }
        // tipo falls back to an empty string, and plazas is truncated to an Int or is null when
        // missing or non-finite.
        return Aparcamiento(
            id = id, nombre = o.s("nombre"), tipo = o.s("tipo") ?: "", punto = punto,
            plazas = o.entero("plazas"), precio = o.s("precio"), horario = o.s("horario"),
            nota = o.s("nota"), clase = o.s("clase"), web = o.s("web"), tarifas = tarifas,
        )
    }

    /**
     * Used for top-level servicios and for each parque's sitios alike, so both share the defaults
     * "mappin" and "#2563EB".
     */
    private fun leerServicio(o: JsonObject): Servicio? {
        val id = o.s("id") ?: return null
        val punto = o.dobles("punto")?.takeIf { it.size == 2 } ?: return null
        return Servicio(
            id = id, tipo = o.s("tipo") ?: "", titulo = o.s("titulo") ?: "",
            sf = o.s("sf") ?: "mappin", hex = o.s("hex") ?: "#2563EB",
            nombre = o.s("nombre"), punto = punto, restaurante = o.s("restaurante"), nota = o.s("nota"),
            escuela = o.s("escuela"), alquiler = o.s("alquiler"),
        )
    }

    /**
     * Same punto rule and defaults as leerServicio, plus an optional plano that is dropped when it
     * has no numero.
     */
    private fun leerSitio(o: JsonObject): Sitio? {
        val id = o.s("id") ?: return null
        val punto = o.dobles("punto")?.takeIf { it.size == 2 } ?: return null
        val plano = o.o("plano")?.let {
            val numero = it.entero("numero") ?: return@let null
            PlanoSitio(numero, it.s("nombre") ?: "", it.s("calle") ?: "")
        }
        return Sitio(
            id = id, tipo = o.s("tipo") ?: "", titulo = o.s("titulo") ?: "",
            sf = o.s("sf") ?: "mappin", hex = o.s("hex") ?: "#2563EB",
            nombre = o.s("nombre"), zona = o.s("zona"), punto = punto,
            hotel = o.s("hotel"), plano = plano,
        )
    }

    private fun leerRecorrido(o: JsonObject): Recorrido? {
        val id = o.s("id") ?: return null
        val nombre = o.s("nombre") ?: return null
        // Entries without nombre are skipped, so the list can be shorter than the source array.
        val lista = o.objs("pistas").mapNotNull { it.s("nombre") }
        return Recorrido(
            id = id, nombre = nombre, km = o.d("km") ?: 0.0,
            metros = o.d("metros"), desnivel = o.d("desnivel"), pistas = lista,
            hex = o.s("hex") ?: "#9333EA",
        )
    }

    companion object {
        /**
         * Any exception, whether from parsing or because the root is not an object, becomes null.
         * This path does not apply the non-empty check that valida applies.
         */
        fun de(texto: String): EsquiPlano3DEstacion? =
            runCatching { EsquiPlano3DEstacion(Red.json.parseToJsonElement(texto).jsonObject) }.getOrNull()

        /** El plano tiene que traer pistas o remontes. */
        fun valida(json: JsonObject?): EsquiPlano3DEstacion? {
            // Returns null for a null input before building anything.
            val e = json?.let(::EsquiPlano3DEstacion) ?: return null
            // A result with only pistas or only remontes is enough; with neither it is rejected,
            // even if other lists have content.
            return if (e.pistas.isNotEmpty() || e.remontes.isNotEmpty()) e else null
        }
    }
}
