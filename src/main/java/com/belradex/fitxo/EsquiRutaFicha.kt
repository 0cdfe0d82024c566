/*
 * Turns a ski-resort JSON object into a read-only sheet of pistas, remontes and family zones, and
 * afterwards looks entries up by id. The companion's de builds each entry list with mapNotNull and
 * drops any entry whose id or nombre is missing. It fills defaults for hex, tipo, sf, nombre and
 * atribucion, and rejects the sheet when the id is absent or both lists end up empty. Pistas and
 * remontes are looked up through maps built once at construction, while zones are scanned in
 * order.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Tipos y parser de la ficha por estación de esquí: pistas, remontes y zonas de familia.
 */
class EsquiRutaFicha(
    val id: String,
    val nombre: String,
    val bbox: List<Double>,
    val atribucion: String,
    /** Null = sin mapa. */
    val mapa: String?,
    val pistas: List<Pista>,
    val remontes: List<Remonte>,
    val zonasFamilia: List<Zona>,
) {
    /**
     * associateBy keeps the last entry for a repeated id, so a duplicated pista or remonte id
     * resolves to the later one in the list.
     */
    private val porPista = pistas.associateBy { it.id }
    private val porRemonte = remontes.associateBy { it.id }

    /**
     * Pistas marcadas como oficiales. Si ninguna lo está, todas.
     */
    val pistasOficiales: List<Pista>
        get() {
            val oficiales = pistas.filter { it.oficial }
            // If no pista sets oficial, for example three pistas that are all false, all three are
            // returned instead of an empty list.
            return if (oficiales.isEmpty()) pistas else oficiales
        }

    /**
     * A null id returns null without touching the map.
     */
    fun pista(id: String?): Pista? = id?.let(porPista::get)

    fun remonte(id: String?): Remonte? = id?.let(porRemonte::get)

    /**
     * Unlike pista and remonte, this scans the list on each call and returns the first match for a
     * duplicated id.
     */
    fun zona(id: String?): Zona? = id?.let { z -> zonasFamilia.firstOrNull { it.id == z } }

    companion object {
        /**
         * Parsea; descarta entradas sin id o nombre. Null si falta el id o no hay ni pistas ni remontes.
         */
        fun de(ruta: JsonObject?): EsquiRutaFicha? {
            if (ruta == null) return null
            // Without an id no sheet is built; nombre later falls back to this id.
            val id = ruta.s("id") ?: return null

            val pistas = ruta.objs("pistas").mapNotNull { p ->
                Pista(
                    id = p.s("id") ?: return@mapNotNull null,
                    n = p.s("n"),
                    nombre = p.s("nombre") ?: return@mapNotNull null,
                    color = p.s("color"),
                    hex = p.s("hex") ?: "#8A8F98",
                    colorNombre = p.s("colorNombre"),
                    longitudM = p.d("longitudM"),
                    desnivelM = p.d("desnivelM"),
                    lineas = p.textos("lineas"),
                    oficial = (p["oficial"] as? JsonPrimitive)?.booleanOrNull ?: false,
                )
            }
            val remontes = ruta.objs("remontes").mapNotNull { r ->
                Remonte(
                    id = r.s("id") ?: return@mapNotNull null,
                    n = r.s("n"),
                    nombre = r.s("nombre") ?: return@mapNotNull null,
                    tipo = r.s("tipo") ?: "remonte",
                    tipoNombre = r.s("tipoNombre"),
                    sf = r.s("sf") ?: "cablecar.fill",
                    desnivelM = r.d("desnivelM"),
                    lineas = r.textos("lineas"),
                    base = r.punto("base"),
                    cima = r.punto("cima"),
                )
            }
            // This check runs before zones are parsed, so a sheet with only zonasFamilia is
            // rejected.
            if (pistas.isEmpty() && remontes.isEmpty()) return null

            val zonas = ruta.objs("zonasFamilia").mapNotNull { z ->
                Zona(
                    id = z.s("id") ?: return@mapNotNull null,
                    nombre = z.s("nombre") ?: return@mapNotNull null,
                    pistas = z.textos("pistas"),
                    remontes = z.textos("remontes"),
                    punto = z.punto("punto"),
                )
            }
            // Non-numeric items are dropped before the size check, so [1, "x", 2, 3, 4] still
            // yields four numbers; any other count becomes an empty list.
            val bbox = ruta.dobles("bbox")?.takeIf { it.size == 4 } ?: emptyList()

            return EsquiRutaFicha(
                id = id,
                nombre = ruta.s("nombre") ?: id,
                bbox = bbox,
                atribucion = ruta.s("atribucion") ?: "© colaboradores de OpenStreetMap",
                mapa = ruta.s("mapa"),
                pistas = pistas,
                remontes = remontes,
                zonasFamilia = zonas,
            )
        }

        private fun JsonObject.dobles(k: String): List<Double>? =
            (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
        /**
         * Only a pair of finite numbers survives; a three-number array or a non-finite value
         * yields null.
         */
        private fun JsonObject.punto(k: String): List<Double>? = dobles(k)?.takeIf { it.size == 2 && it.all { v -> v.isFinite() } }
        /**
         * Keeps only string primitives, so ["a", 5, true] gives ["a"].
         */
        private fun JsonObject.textos(k: String): List<String> =
            a(k).mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
    }

    /**
     * de fills hex with a fixed default when the JSON lacks it, so a pista is lost only when its
     * id or nombre is missing.
     */
    data class Pista(
        val id: String,
        val n: String?,
        val nombre: String,
        val color: String?,
        val hex: String,
        val colorNombre: String?,
        val longitudM: Double?,
        val desnivelM: Double?,
        val lineas: List<String>,
        /** La pista cuenta como oficial. Por defecto false. */
        val oficial: Boolean,
    )

    /**
     * de likewise gives tipo and sf defaults, and base and cima are read through punto.
     */
    data class Remonte(
        val id: String,
        val n: String?,
        val nombre: String,
        val tipo: String,
        val tipoNombre: String?,
        val sf: String,
        val desnivelM: Double?,
        val lineas: List<String>,
        /** Null si falta o no es un par de números finitos. */
        val base: List<Double>?,
        val cima: List<Double>?,
    )

    /**
     * The pistas and remontes strings are kept as given; nothing here checks them against the
     * sheet's own entries.
     */
    data class Zona(
        val id: String,
        val nombre: String,
        val pistas: List<String>,
        val remontes: List<String>,
        val punto: List<Double>?,
    )
}
