/*
 * Converts a recipe ingredient between JSON shapes: deJson reads a stored line keyed
 * kcal100x/p100, deAlimento builds one from a food object keyed kcal100/proteina100, and
 * comoAlimento writes the food shape back. Calories and grams are rounded to whole numbers on
 * output, so fractional amounts are lost on a round trip.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Un ingrediente al editar una receta, con su composición por 100 g y la cantidad usada. */
data class LineaReceta(
    val foodId: String,
    val nombre: String,
    val marca: String?,
    val unidad: String,
    val kcal100x: Double,
    val p100: Double,
    val gramos: Double,   // cantidad usada (g, o ml si unidad == "ml")
    val fotoKey: String?,
    val porciones: List<Pair<String, Double>>,
) {
    val fotoRuta get() = rutaFotoAlimento(foodId, fotoKey)

    /**
     * liquido is true only when unidad is exactly "ml"; Math.round rounds half up, so gramos 12.5
     * is written as 13.
     */
    fun comoAlimento() = Red.obj(
        "id" to foodId, "nombre" to nombre, "marca" to marca,
        "kcal100" to Math.round(kcal100x).toInt(), "proteina100" to p100,
        "liquido" to (unidad == "ml"), "fotoKey" to fotoKey,
        "gramos" to Math.round(gramos).toInt(), "unidad" to unidad,
        "porciones" to JsonArray(porciones.map { Red.obj("etiqueta" to it.first, "gramos" to Math.round(it.second).toInt()) }),
    )

    companion object {
        fun deJson(o: JsonObject) = LineaReceta(
            foodId = s(o, "foodId") ?: "",
            nombre = s(o, "nombre") ?: "",
            marca = s(o, "marca"),
            unidad = s(o, "unidad") ?: "g",
            kcal100x = d(o, "kcal100x") ?: 0.0,
            p100 = d(o, "p100") ?: 0.0,
            gramos = d(o, "gramos") ?: 0.0,
            fotoKey = s(o, "fotoKey"),
            porciones = objs(o, "porciones").map { s(it, "etiqueta").orEmpty() to {
                // A portion with a null gramos gets 0.0 instead of being dropped, so the list
                // keeps one entry for each element objs returns.
                val g = d(it, "gramos")
                g ?: 0.0
            }() },
        )

        /** Reconstruye una línea desde un alimento (campos id/kcal100/proteina100; 100 g por defecto). */
        fun deAlimento(a: JsonObject): LineaReceta {
            // Unlike deJson, a missing gramos here defaults to 100, one full reference quantity,
            // instead of 0.
            return LineaReceta(
                foodId = s(a, "id").orEmpty(),
                nombre = s(a, "nombre").orEmpty(),
                marca = s(a, "marca"),
                unidad = s(a, "unidad") ?: "g",
                kcal100x = d(a, "kcal100") ?: 0.0,
                p100 = d(a, "proteina100") ?: 0.0,
                gramos = d(a, "gramos") ?: 100.0,
                fotoKey = s(a, "fotoKey"),
                porciones = objs(a, "porciones").map { s(it, "etiqueta").orEmpty() to {
                    val g = d(it, "gramos")
                    g ?: 0.0
                }() },
            )
        }
    }
}
