/*
 * Filters and picks workout entries from a JSON catalogue. lista keeps entries that match the
 * chosen filters, a duration range and an accent-insensitive text search. recomendado and
 * rapidosPorZona choose short entries from such a list, and planes picks plans from the catalogue.
 * material finds equipment labels among an entry's tags. normal is used by both the search and
 * material, so both compare text without accents or case.
 */
package com.belradex.fitxo

import java.text.Normalizer
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlinx.serialization.json.JsonObject

object FitnessLogica {
    // Materiales que se reconocen en las etiquetas de un entreno
    private val conocidos = listOf(
        "Sin material", "Esterilla", "Colchoneta", "Mancuernas", "Mancuerna",
        "Bandas", "Banda elástica", "Bandas elásticas", "Minibanda", "Silla",
        "Silla / pared", "Pared", "Kettlebell", "Pesa rusa", "Máquinas", "Banco",
        "Barra", "Multipower", "Rack", "Polea", "Comba", "Fitball", "Bosu",
        "Step", "Disco", "Discos", "Balón medicinal", "Toalla", "Escalón",
        "Rodillo", "Cajón", "Barra de dominadas", "Paralelas", "Rueda abdominal"
    )

    /**
     * NFD splits accented letters into a base letter plus combining marks, and \p{Mn} removes
     * those marks, so "Elástica" becomes "elastica".
     */
    fun normal(t: String) = Normalizer.normalize(t, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase(Locale.ROOT)

    fun lista(d: JsonObject, f: FiltrosFitness, buscar: String): List<JsonObject> {
        // If no duration id matches f.duracion, this is null and no duration limit applies.
        val duracionElegida = objs(d, "duraciones").firstOrNull { it.s("id") == f.duracion }
        val texto = normal(buscar.trim())
        return objs(d, "entrenos").filter { entreno ->
            val minutos = entero(entreno, "minutos")?.toDouble() ?: 0.0
            // An empty filter string puts no limit on its field, and sinSaltos only excludes
            // entries whose saltos flag is true.
            val base = (f.zona.isEmpty() || entreno.s("zona") == f.zona) &&
                (f.tipo.isEmpty() || entreno.s("tipo") == f.tipo) &&
                (f.nivel.isEmpty() || entreno.s("nivel") == f.nivel) &&
                (f.material.isEmpty() || entreno.s("material") == f.material) &&
                (!f.sinSaltos || !entreno.b("saltos"))
            // Both bounds are inclusive and default to 0 and 9999, so a 15-minute entry passes a
            // range of 10 to 15.
            val tiempo = duracionElegida == null || (
                minutos >= (duracionElegida.d("min") ?: 0.0) &&
                    minutos <= (duracionElegida.d("max") ?: 9999.0)
                )
            // A blank search keeps every entry; otherwise it must be a substring of the normalized
            // title, text or any tag.
            val textoOk = texto.isEmpty() ||
                listOfNotNull(entreno.s("titulo"), entreno.s("texto"))
                    .plus(entreno.a("etiquetas").map { it.toString().trim('"') })
                    .any { normal(it).contains(texto) }
            base && tiempo && textoOk
        }
    }

    fun recomendado(d: JsonObject, l: List<JsonObject>): JsonObject? {
        val incluido = d.o("recomendado")
        val zona = incluido?.s("zona")
        // If no entry is in the recommended zone, the whole list is used. With 10 and 20 minutes
        // tied at distance 5 from 15, minByOrNull keeps the first.
        return (l.filter { it.s("zona") == zona }.ifEmpty { l })
            .minByOrNull {
                kotlin.math.abs((entero(it, "minutos") ?: 0) - 15)
            }
    }

    fun rapidosPorZona(d: JsonObject, xs: List<JsonObject>) =
        objs(d, "zonas").flatMap { zona ->
            val del = xs.mapIndexed { i, e -> i to e }
                .filter { it.second.s("zona") == zona.s("id") }
                .sortedWith(compareBy({ entero(it.second, "orden") ?: it.first }, { it.first }))
                .map { it.second }
            // Entries of 15 minutes or less come first, then the others (compared by id), so each
            // zone gives at most two.
            val rapidos = del.filter { (entero(it, "minutos") ?: 0) <= 15 }
            (rapidos + del.filter { x -> rapidos.none { it.s("id") == x.s("id") } })
                .take(2)
        }

    fun planes(d: JsonObject, zona: String): List<JsonObject> {
        // ids.add keeps only the first plan for each id, and plans without an id all share "".
        val ids = LinkedHashSet<String>()
        return objs(d, "planes")
            .filter { zona.isEmpty() || it.s("zona") == zona }
            .filter { ids.add(it.s("id") ?: "") }
            .take(if (zona.isEmpty()) 4 else 6)
    }

    // Quita la almohadilla inicial salvo que lo que sigue sea solo un número
    fun sinAlmohadilla(t: String) =
        if (t.startsWith("#") && t.drop(1).isNotBlank() && !t.drop(1).all(Char::isDigit)) {
            // "#Banda" becomes "Banda", while "#12" and "#" stay unchanged.
            t.drop(1).trim()
        } else {
            t
        }

    fun material(d: JsonObject, e: JsonObject): List<String> {
        val conocidosSet = (
            conocidos + objs(d, "materiales").mapNotNull { it.s("label") }
            ).map { normal(it) }.toSet()
        val ids = mutableSetOf<String>()
        val enTexto = e.a("etiquetas")
            .map { sinAlmohadilla(it.toString().trim('"')) }
            .filter { normal(it) in conocidosSet && ids.add(normal(it)) }
        // Matched tags win, and the catalogue label for the entry's material id is only the
        // fallback.
        if (enTexto.isNotEmpty()) return enTexto
        val concreto = objs(d, "materiales")
            .firstOrNull { it.s("id") == e.s("material") }?.s("label")
        return listOfNotNull(concreto)
    }
}
