package com.belradex.fitxo

import java.net.URLEncoder
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * La lógica pura del diálogo de editar un alimento: parseo y formato de los campos del
 * formulario, las raciones guardables y el alimento tal como queda tras guardarlo.
 */
object EditarAlimentoCuentas {

    /** Contador de los ids de las filas de ración. */
    private var siguiente = 0L

    fun nuevoId(): Long {
        siguiente += 1
        return siguiente
    }

    /** Parsea un número de los campos del formulario (coma o punto): finito y no negativo, o `null`. */
    fun numero(s: String): Double? {
        // "1,5" and "1.5" both parse as 1.5.
        val x = s.trim().replace(",", ".")
        if (x.isEmpty()) return null
        val n = x.toDoubleOrNull() ?: return null
        if (!n.isFinite() || n < 0.0) return null
        return n
    }

    /** Formatea un valor del formulario (enteros sin «.0»); en español la coma decimal. */
    fun texto(x: Double?, en: Boolean): String {
        if (x == null) return ""
        // Locale.US fixes the dot before the swap: 2.0 gives "2", 2.46 gives "2.5", or "2,5" in
        // Spanish.
        val t = if (x == kotlin.math.round(x)) x.toLong().toString() else "%.1f".format(Locale.US, x)
        return if (en) t else t.replace('.', ',')
    }

    /**
     * Las raciones guardables: sólo las filas con nombre y gramos válidos (las incompletas se
     * ignoran). Si quedan 0, `[]`.
     */
    fun raciones(rs: List<RacionEditable>): JsonArray = JsonArray(
        rs.mapNotNull { fila ->
            val etiqueta = fila.etiqueta.trim()
            val g = numero(fila.gramos)
            // numero accepts 0, but a ration of 0 grams is dropped.
            if (etiqueta.isEmpty() || g == null || g <= 0) null
            else Red.obj("etiqueta" to etiqueta, "gramos" to g)
        },
    )

    /**
     * La huella de comparación de las raciones: etiqueta y gramos tal cual se escribieron, en el
     * orden de las filas.
     */
    fun huella(rs: List<RacionEditable>): List<Pair<String, String>> =
        rs.map { it.etiqueta to it.gramos }

    /**
     * La ruta del constructor de recetas para el alimento; «g» sólo se manda si los gramos son
     * positivos.
     */
    fun rutaReceta(foodId: String, gramos: Int): String =
        "/comida/recetas/nueva?food=" + URLEncoder.encode(foodId, "UTF-8") +
            (if (gramos > 0) "&g=$gramos" else "")

    /**
     * El alimento tras guardarlo: `a` con el id, nombre, marca, fotoKey y los campos nutricionales
     * de `n`. Si el id de `n` es nuevo y distinto del original, deja de ser favorito.
     */
    fun guardado(a: JsonObject, n: JsonObject, nombre: String): JsonObject {
        // marca and fotoKey become JsonNull when n lacks them, so a's values are not kept; id
        // falls back to a's.
        val pares = mutableListOf<Pair<String, JsonElement>>(
            "id" to JsonPrimitive(n.s("id") ?: a.s("id") ?: ""),
            "nombre" to JsonPrimitive(n.s("nombre") ?: nombre),
            "marca" to (n.s("marca")?.let { JsonPrimitive(it) } ?: JsonNull),
            "fotoKey" to (n.s("fotoKey")?.let { JsonPrimitive(it) } ?: JsonNull),
        )
        // Nutritional keys missing from n add no pair, so they are never written as null.
        for (k in listOf("kcal100", "proteina100", "unidad", "porciones", "liquido")) {
            n[k]?.let { pares.add(k to it) }
        }
        // Only an id that n actually carries and that differs from a's clears favorito; if n has
        // no id, a's favorito is not touched.
        if (n.s("id") != null && n.s("id") != a.s("id")) {
            pares.add("favorito" to JsonPrimitive(false))
        }
        return a.con(*pares.toTypedArray())
    }
}
