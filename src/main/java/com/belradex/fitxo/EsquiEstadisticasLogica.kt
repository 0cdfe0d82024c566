/*
 * Turns the ski statistics JSON response into typed data and builds the strings the view shows.
 * leer reads a possibly null object into Datos, skipping malformed list entries instead of
 * failing. Route building and filter selection go to EsquiClasificacionLogica with this screen's
 * RUTA and CLAVES, so this screen shares that logic with Clasificación. The etiqueta overloads and
 * small helpers then format the parsed items for display, with the en flag choosing the language
 * of fixed text.
 */
package com.belradex.fitxo

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Lógica pura de 'Estadísticas' de esquí. Comparte los filtros con Clasificación;
 * petición /api/movil/esqui/estadisticas. Aquí se leen los datos y se arman los
 * textos; la vista sólo pinta.
 */
object EsquiEstadisticasLogica {
    /**
     * Filter keys this screen passes to the shared helpers in ruta and elegir.
     */
    val CLAVES = listOf("estacion", "temporada")
    const val RUTA = "api/movil/esqui/estadisticas"
    fun ruta(elegidos: Map<String, String>) = EsquiClasificacionLogica.ruta(elegidos, RUTA, CLAVES)
    fun elegir(filtros: List<EsquiClasificacionLogica.Filtro>, id: String, opcion: String) =
        EsquiClasificacionLogica.elegir(filtros, id, opcion, CLAVES)

    /** Pistas completadas del periodo (progreso 0..1). */
    data class Pistas(val valor: String, val unidad: String, val hechas: Int, val total: Int, val texto: String, val progreso: Double)
    /** Una pista del top. */
    data class Pista(val id: String, val nombre: String, val hex: String?, val color: String?, val veces: Int, val estacion: String?)
    /** Una cifra de las estadísticas. */
    data class Cifra(val id: String, val valor: String, val unidad: String, val texto: String)

    data class Datos(
        val disponible: Boolean,
        val texto: String?,
        val filtros: List<EsquiClasificacionLogica.Filtro>,
        val titulo: String?,
        val pistas: Pistas?,
        val textoPistas: String?,
        val top: List<Pista>,
        val cifras: List<Cifra>,
        val vacio: EsquiClasificacionLogica.Vacio?,
    )

    /**
     * A null object is read as an empty one, and disponible is true only when the field is a JSON
     * boolean true.
     */
    fun leer(o: JsonObject?): Datos {
        val j = o ?: JsonObject(emptyMap())
        val pj = j.o("pistas")
        // A top entry is skipped unless it has id, nombre and an integer veces. A cifras entry
        // needs only id, and valor falls back to a dash.
        return Datos(
            disponible = (j["disponible"] as? JsonPrimitive)?.booleanOrNull ?: false,
            texto = j.s("texto"),
            filtros = j.objs("filtros").mapNotNull(EsquiClasificacionLogica::filtro),
            titulo = j.s("titulo"),
            pistas = pj?.let {
                // If valor is missing, return@let discards the whole Pistas block. progreso is
                // clamped, so 1.4 becomes 1.0, -0.2 becomes 0.0, and a missing value becomes 0.0.
                Pistas(
                    valor = it.s("valor") ?: return@let null,
                    unidad = it.s("unidad") ?: "%",
                    hechas = (it["hechas"] as? JsonPrimitive)?.intOrNull ?: 0,
                    total = (it["total"] as? JsonPrimitive)?.intOrNull ?: 0,
                    texto = it.s("texto") ?: "",
                    // Valores no finitos (NaN, infinito) cuentan como 0.
                    progreso = (it.d("progreso") ?: 0.0).let { p -> if (p.isFinite()) p.coerceIn(0.0, 1.0) else 0.0 },
                )
            },
            textoPistas = j.s("textoPistas"),
            top = j.objs("top").mapNotNull { p ->
                Pista(
                    id = p.s("id") ?: return@mapNotNull null,
                    nombre = p.s("nombre") ?: return@mapNotNull null,
                    hex = p.s("hex"),
                    color = p.s("color"),
                    veces = (p["veces"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null,
                    estacion = p.s("estacion"),
                )
            },
            cifras = j.objs("cifras").mapNotNull { c ->
                Cifra(
                    id = c.s("id") ?: return@mapNotNull null,
                    valor = c.s("valor") ?: "–",
                    unidad = c.s("unidad") ?: "",
                    texto = c.s("texto") ?: "",
                )
            },
            vacio = EsquiClasificacionLogica.vacio(j.o("vacio")),
        )
    }

    /**
     * True whenever vacio was parsed as non-null, whatever the other fields hold.
     */
    fun conVacio(d: Datos) = d.vacio != null
    /**
     * For example, 4 runs gives "×4".
     */
    fun veces(p: Pista) = "×${p.veces}"
    /**
     * A blank or whitespace-only station gives null, so no subtitle is shown.
     */
    fun subtitulo(p: Pista): String? = p.estacion?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * A hex value is used only if it starts with "#". Otherwise, for example "ff0000", the colour
     * name goes to EsquiPistasHoyLogica.hex.
     */
    fun hex(p: Pista): String? = p.hex?.takeIf { it.startsWith("#") } ?: EsquiPistasHoyLogica.hex(p.color)
    /**
     * Locale.ROOT keeps %d digits independent of the device locale. Both the ordinal pattern and
     * the suffix go through t with en, and veces == 1 picks the singular suffix.
     */
    fun etiqueta(p: Pista, puesto: Int, en: Boolean): String {
        val t: (String) -> String = { EsquiGrabacionTextos.t(en, it) }
        return String.format(Locale.ROOT, t("%d.ª, "), puesto) + "${p.nombre}, ${p.veces}" +
            t(if (p.veces == 1) " bajada" else " bajadas")
    }
    /**
     * The unit is added with a leading space only when it is non-empty, so "Días: 5" carries no
     * trailing space.
     */
    fun etiqueta(c: Cifra) = "${c.texto}: ${c.valor}" + (if (c.unidad.isEmpty()) "" else " ${c.unidad}")
    /**
     * The extra text follows after a comma only when it is non-empty.
     */
    fun etiqueta(p: Pistas, en: Boolean) =
        EsquiGrabacionTextos.t(en, "Pistas completadas: ") + "${p.valor} ${p.unidad}" +
            (if (p.texto.isEmpty()) "" else ", ${p.texto}")
}
