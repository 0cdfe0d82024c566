package com.belradex.fitxo

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

//  Reglas del contenido de la receta, sin UI: añadir, juntar, quitar,
//  totales y el cuerpo/ruta de las peticiones.

object RecetaLogica {

    const val MAXIMO = 10_000.0

    /**
     * Negative grams become 0.
     */
    fun tope(g: Double): Double = g.coerceIn(0.0, MAXIMO)

    /** Añade un alimento o SUMA los gramos si ya estaba. */
    fun anadir(lineas: List<LineaReceta>, n: LineaReceta): List<LineaReceta> {
        val i = lineas.indexOfFirst { it.foodId == n.foodId }
        // A repeated food keeps its place in the list and its grams are added, then capped: 9,000
        // g plus 2,000 g gives 10,000 g. Only the first matching line absorbs the grams.
        return if (i >= 0) lineas.mapIndexed { x, l ->
            if (x == i) l.copy(gramos = tope(l.gramos + n.gramos)) else l
        } else lineas + n.copy(gramos = tope(n.gramos))
    }

    /** Añade varios de golpe. */
    fun juntar(lineas: List<LineaReceta>, nuevas: List<LineaReceta>): List<LineaReceta> =
        nuevas.fold(lineas) { acc, l -> anadir(acc, l) }

    /** Deja UNA fila por id con los gramos SUMADOS, en el orden de la
     *  primera aparición. */
    fun unicas(lineas: List<LineaReceta>): List<LineaReceta> =
        lineas.groupBy { it.foodId }.values.map { g -> g.first().copy(gramos = g.sumOf { it.gramos }) }

    /**
     * Every line with that id changes; an absent id adds nothing.
     */
    fun ponerGramos(lineas: List<LineaReceta>, foodId: String, g: Double): List<LineaReceta> =
        lineas.map { if (it.foodId == foodId) it.copy(gramos = tope(g)) else it }

    fun quitar(lineas: List<LineaReceta>, foodId: String): List<LineaReceta> =
        lineas.filter { it.foodId != foodId }

    /** Total de la receta = suma de sus componentes. */
    fun totalKcal(lineas: List<LineaReceta>): Int =
        Math.round(lineas.sumOf { it.kcal100x * it.gramos / 100.0 }).toInt()

    /**
     * Only the total is rounded: two lines of 0.4 g protein give 1, not 0.
     */
    fun totalProt(lineas: List<LineaReceta>): Int =
        Math.round(lineas.sumOf { it.p100 * it.gramos / 100.0 }).toInt()

    /** Texto para compartir: el nombre, un ingrediente por línea con su cantidad y el total. */
    fun textoCompartible(r: JsonObject?): String {
        val lineas = objs(r ?: return "", "lineas").map { LineaReceta.deJson(it) }
        return (listOf(s(r, "nombre").orEmpty()) + lineas.map { "• ${it.nombre} · ${Math.round(it.gramos)} ${it.unidad}" } +
            "≈ ${totalKcal(lineas)} kcal · ${totalProt(lineas)} g prot.").joinToString("\n")
    }

    /** Gramos TECLEADOS limpios: solo dígitos, como mucho 6, con tope
     *  a [MAXIMO]. */
    fun gramosEscritos(s: String): Double =
        tope(s.filter { it in '0'..'9' }.take(6).toDoubleOrNull() ?: 0.0)

    /** "foodId=gramos" por componente, en el orden de la lista. */
    fun huella(lineas: List<LineaReceta>): List<String> = lineas.map { "${it.foodId}=${it.gramos}" }

    /** Cuerpo del `guardar` de la receta, solo con los componentes con
     *  gramos:
     *  - `id` y `slot` (o null).
     *  - Con foto: `fotoId` y se acabó.
     *  - Sin foto: si un componente es exactamente `fotoDeAlimento`,
     *    esa marca manda; si no, `quitarFoto`; si no, `deComida`. */
    fun cuerpoGuardar(
        id: String?,
        nombre: String,
        nombreAuto: Boolean,
        slot: String?,
        lineas: List<LineaReceta>,
        fotoId: String?,
        fotoDeAlimento: String?,
        quitarFoto: Boolean,
        deComida: String?,
    ): JsonObject {
        // Zero-gram lines stay in the recipe but are never sent.
        val comps = lineas.filter { it.gramos > 0 }
        return Red.obj(
            "accion" to "guardar",
            "nombre" to nombre.trim(),
            "nombreAuto" to nombreAuto,
            "lineas" to JsonArray(comps.map {
                Red.obj("foodId" to it.foodId, "gramos" to it.gramos)
            }),
            "id" to id,
            "slot" to (slot?.let { JsonPrimitive(it) } ?: JsonNull),
            *when {
                fotoId != null -> arrayOf("fotoId" to fotoId)
                // The food's photo mark counts only if that food still has grams. A zero-gram
                // component drops it, and the choice falls through to `quitarFoto` or `deComida`.
                fotoDeAlimento != null && comps.any { it.foodId == fotoDeAlimento } ->
                    arrayOf("fotoDeAlimento" to fotoDeAlimento)
                quitarFoto -> arrayOf("quitarFoto" to true)
                deComida != null -> arrayOf("deComida" to deComida)
                else -> emptyArray()
            },
        )
    }

    /** De la ruta de la app a la petición de la API: el slot (o
     *  "nueva") y los parámetros no vacíos, todos CODIFICADOS; `g`
     *  solo va junto a `food`. */
    fun peticion(ruta: String): String {
        // With no slot in the path ("/comida/recetas/" or "/comida/recetas/?meal=x"), the slot is
        // empty and becomes "nueva". A path without the prefix is kept whole as the slot.
        val sinSlash = ruta.substringBefore('?').removePrefix("/comida/recetas/")
        val slot = if (sinSlash.isEmpty()) "nueva" else sinSlash
        val q = parametrosRuta(ruta)
        var p = "api/movil/receta?id=" + codificar(slot)
        q["meal"]?.takeIf { it.isNotEmpty() }?.let { p += "&meal=" + codificar(it) }
        q["food"]?.takeIf { it.isNotEmpty() }?.let {
            p += "&food=" + codificar(it)
            // `g` is dropped whenever `food` is missing or empty.
            q["g"]?.takeIf { v -> v.isNotEmpty() }?.let { v -> p += "&g=" + codificar(v) }
        }
        return p
    }

    /**
     * Form encoding: a space becomes "+", not "%20".
     */
    private fun codificar(s: String): String = URLEncoder.encode(s, "UTF-8")
}
