/*
 * Builds the system and user prompts sent to an AI model for meal estimates and workout sessions,
 * and reads its plain-text replies back into JSON objects. For workouts, entreno first rewrites
 * candidate and warm-up ids in the context JSON to short ones such as E1 or C2, and returns the
 * short-to-real map; the caller must hand that same map to leerEntreno so idDe can restore the
 * real ids. Both readers pass the reply through lineas, then send each line either to rotulo for
 * `KEY: value` labels or to a per-item field splitter. Missing or unreadable numbers fall back to
 * fixed defaults, while a line whose key fields are unusable is dropped on its own.
 */
package com.belradex.fitxo

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Instrucciones que la app manda a la IA y lectura de sus respuestas.
 *
 * **No se pide JSON.** Se pide una línea por alimento (o por ejercicio) con campos separados por
 * ``|``, y esta app la lee.
 */
object PromptsIAMovil {

    /**
     * El formato de respuesta que se pide para una comida, con un ejemplo de línea.
     */
    const val FORMATO_COMIDA =
        "Responde SOLO con estas líneas, sin markdown ni nada más:\n" +
            "PLATO: nombre corto y natural del plato, sin cantidades\n" +
            "ACEITE: gramos de aceite de cocinado que no se ve (0 si no aplica)\n" +
            "CONFIANZA: confianza global, de 0 a 1\n" +
            "COMENTARIO: una frase sobre lo que más incertidumbre tiene\n" +
            "Después, una línea por alimento con 11 campos separados por «|»:\n" +
            "nombre en español | nombre en inglés | gramos | L si es líquido, S si es sólido | " +
            "gramos mínimos | gramos máximos | kcal por 100 g | proteína por 100 g | " +
            "hidratos por 100 g | grasa por 100 g | confianza de 0 a 1\n" +
            "Ejemplo de línea: arroz cocido | cooked white rice | 200 | S | 150 | 250 | 130 | 2.7 | 28 | 0.3 | 0.8"

    /**
     * The seven fields it asks for are read by position in leerEntreno, and the ids it mentions
     * are the short ones made by acortarIds.
     */
    const val FORMATO_ENTRENO =
        "Responde SOLO con estas líneas, sin markdown ni nada más:\n" +
            "TITULO: nombre corto de la sesión, de 2 a 5 palabras, con los músculos que trabaja\n" +
            "RESUMEN: 1 o 2 frases: qué trabaja y por qué hoy\n" +
            "CALENTAMIENTO: el id de uno de «calentamientos» | minutos, de 3 a 5\n" +
            "Después, una línea por ejercicio, en orden, con 7 campos separados por «|»:\n" +
            "id del candidato | series (2-4) | repeticiones mínimas | repeticiones máximas | " +
            "descanso en segundos | peso en kg (su pesoBase; 0 si es null) | motivo: una frase corta sobre qué músculo atrasado trabaja\n" +
            "Ejemplo de línea: E3 | 3 | 8 | 10 | 120 | 40 | Espalda: la más atrasada de la semana"

    /** La petición de comida: instrucciones y formato como sistema, la tarea como usuario. */
    fun comida(instrucciones: String, tarea: String): PeticionIA {
        // The filter drops empty instructions, so the system text never starts with a blank
        // paragraph.
        val sistema = listOf(
            instrucciones.trim(),
            FORMATO_COMIDA
        ).filter { it.isNotEmpty() }.joinToString("\n\n")
        return PeticionIA(sistema, tarea.trim())
    }

    /**
     * La petición de entreno. Los ids de candidatos y calentamientos se acortan; se devuelven la
     * petición y el mapa de los ids cortos a los reales.
     */
    fun entreno(
        instrucciones: String,
        contexto: String,
        tarea: String
    ): Pair<PeticionIA, Map<String, String>> {
        // Ids are shortened before the context is embedded, so the model only sees E/C ids.
        val (ctx, corto) = acortarIds(contexto)
        val sistema = listOf(
            instrucciones.trim(),
            FORMATO_ENTRENO
        ).filter { it.isNotEmpty() }.joinToString("\n\n")
        // The data paragraph is never empty, so only an empty task is filtered out.
        val usuario = listOf(
            "Datos del usuario (JSON resumido):\n$ctx",
            tarea.trim()
        ).filter { it.isNotEmpty() }.joinToString("\n\n")
        return PeticionIA(sistema, usuario) to corto
    }

    fun acortarIds(contexto: String): Pair<String, Map<String, String>> {
        // A context that does not parse, or whose root is not an object, is returned unchanged
        // with an empty map, which makes idDe accept ids as written.
        val raiz = try {
            Red.json.parseToJsonElement(contexto).jsonObject
        } catch (_: Throwable) {
            return contexto to emptyMap()
        }
        val corto = mutableMapOf<String, String>()
        // Working on a copy keeps every other top-level key as it was.
        val nuevo = raiz.toMutableMap()
        acortar(raiz, corto, "candidatos", "E")?.let { nuevo["candidatos"] = it }
        acortar(raiz, corto, "calentamientos", "C")?.let { nuevo["calentamientos"] = it }
        return JsonObject(nuevo).toString() to corto
    }

    private fun acortar(
        raiz: JsonObject,
        corto: MutableMap<String, String>,
        clave: String,
        prefijo: String
    ): JsonArray? {
        // An absent or non-array key gives null, and the caller then leaves that key untouched.
        val lista = (raiz[clave] as? JsonArray) ?: return null
        return JsonArray(lista.mapIndexed { i, item ->
            val obj = item as? JsonObject ?: return@mapIndexed item
            val id = obj.s("id") ?: return@mapIndexed item
            // The number comes from the array position, so skipped items leave gaps: if the second
            // item is skipped, the third still becomes E3.
            val breve = "$prefijo${i + 1}"
            corto[breve] = id
            // Adding the pair replaces only "id" and keeps every other field.
            JsonObject(obj + ("id" to JsonPrimitive(breve)))
        })
    }

    // region Lectura

    /**
     * Saca el número de un campo de la respuesta; admite coma decimal.
     */
    fun numero(s: String?): Double? {
        if (s == null) return null
        // Takes the first number anywhere in the text, with one decimal separator: "aprox 1,5 kg"
        // gives 1.5, and "1.234,5" gives 1.234.
        val ret = Regex("-?\\d+(?:[.,]\\d+)?").find(s)?.value ?: return null
        return ret.replace(',', '.').toDoubleOrNull()
    }

    /** Las líneas reales de una respuesta: sin vacías ni las de ```. */
    private fun lineas(texto: String): List<String> =
        texto.lines()
            .map { it.trim().replace("**", "").trimStart('-', '*', '•').trim() }
            .filter { it.isNotEmpty() && !it.startsWith("```") }

    /**
     * `CLAVE: valor`, con la clave en mayúsculas y sin tildes.
     */
    private fun rotulo(l: String): Pair<String, String>? {
        // Labels may hold only letters and spaces, so "WARM UP" matches but "WARM-UP" does not;
        // "Título" becomes "TITULO", while Ñ is kept.
        val m = Regex("^([A-Za-zÁÉÍÓÚáéíóúÑñ ]+):\\s*(.*)$").find(l) ?: return null
        return m.groupValues[1].trim().uppercase()
            .replace('Í', 'I').replace('Á', 'A').replace('Ó', 'O').replace('É', 'E').replace('Ú', 'U') to
            m.groupValues[2].trim()
    }

    private fun entre01(x: Double) = x.coerceIn(0.0, 1.0)

    // endregion

    // region Comida

    /**
     * Un alimento, o null si le faltan los gramos o los números.
     */
    private fun leerAlimento(l: String): JsonObject? {
        val c = l.split('|').map { it.trim() }
        if (c.size < 3) return null
        if (c[0].isEmpty()) return null

        // Zero, negative or missing grams drop the whole item.
        val gramos = numero(c[2])?.takeIf { it > 0 } ?: return null
        val liquido = c.getOrNull(3)?.let(::esLiquido)

        // Si el campo L/S no se reconoce, los números empiezan justo tras los gramos.
        val cuerpo = if (liquido != null) c.drop(4) else c.drop(3)
        val numeros = cuerpo.map { numero(it) }
        // Six number slots (min, max, kcal, protein, carbs, fat) must exist, even if some are
        // unreadable; confidence is optional.
        if (numeros.size < 6) return null

        // A missing range defaults to ±20%: 200 g gives 160 to 240.
        val gMin = numeros[0] ?: (gramos * 0.8)
        val gMax = numeros[1] ?: (gramos * 1.2)
        // kcal is the only per-100 g value without a default.
        val kcal = numeros[2] ?: return null

        return buildJsonObject {
            put("nombre", c[0])
            // c has at least three fields here, so c[1] always exists.
            put("nombre_en", c[1].ifEmpty { c[0] })
            put("gramos", gramos)
            put("es_liquido", liquido ?: false)
            // The range is widened to contain the grams: a minimum of 250 for 200 g becomes 200.
            put("gramos_min", min(gMin, gramos))
            put("gramos_max", max(gMax, gramos))
            put("kcal_100g", kcal)
            put("proteina_100g", numeros[3] ?: 0.0)
            put("hidratos_100g", numeros[4] ?: 0.0)
            put("grasa_100g", numeros[5] ?: 0.0)
            put("confianza", entre01(numeros.getOrNull(6) ?: 0.6))
        }
    }

    /**
     * A trailing period is ignored, so "Sí." counts as liquid.
     */
    private fun esLiquido(s: String): Boolean? = when (s.trim().lowercase().trimEnd('.')) {
        "l", "si", "sí", "yes", "true", "liquido", "líquido", "liquid" -> true
        "s", "no", "solido", "sólido", "solid", "false" -> false
        else -> null
    }

    fun leerComida(texto: String): JsonObject {
        val items = mutableListOf<JsonObject>()
        var plato = ""
        var aceite = 0.0
        var confianza = 0.6
        var comentario = ""

        for (l in lineas(texto)) {
            when {
                // Any line containing a pipe is read as a food, even if it also looks like a
                // label.
                l.contains('|') -> leerAlimento(l)?.let { items.add(it) }
                else -> {
                    // Lines without a label are skipped, unknown keys are ignored, and a later
                    // repeated label overwrites an earlier one.
                    val (clave, valor) = rotulo(l) ?: continue
                    when (clave) {
                        "PLATO", "DISH" -> plato = valor
                        "ACEITE", "OIL" -> aceite = numero(valor) ?: 0.0
                        "CONFIANZA", "CONFIDENCE" -> numero(valor)?.let { confianza = it }
                        "COMENTARIO", "COMMENT" -> comentario = valor
                    }
                }
            }
        }

        return buildJsonObject {
            // Without a PLATO line, the first food's name is used.
            put("nombre_plato", plato.ifEmpty {
                items.firstOrNull()?.s("nombre") ?: ""
            })
            put("items", JsonArray(items))
            // Negative oil is clamped to 0.
            put("aceite_oculto_g", max(0.0, aceite))
            put("comentario", comentario)
            put("confianza_global", entre01(confianza))
        }
    }

    // endregion

    // region Entreno

    private fun entero(cuerpo: List<String>, i: Int, defecto: Int): Int =
        numero(cuerpo.getOrNull(i))?.roundToInt() ?: defecto

    /**
     * El id que ha escrito la IA vuelto al id real. Sin mapa de ids, se usa tal cual.
     */
    private fun idDe(s: String, ids: Map<String, String>, letra: Char): String? {
        val crudo = s.trim()
        // With an empty map, the raw text is the id, and blank text gives null.
        if (ids.isEmpty()) return crudo.ifEmpty { null }
        // Finds the letter followed by digits anywhere, so "e3." or "E3" both look up "E3".
        val n = Regex("[" + letra.uppercaseChar() + letra.lowercaseChar() + "](\\d+)").find(crudo)?.groupValues?.get(1)
        if (n != null) ids["${letra.uppercaseChar()}$n"]?.let { return it }
        // Otherwise accepts a real id written out in full, but only if it was mapped under the
        // same letter; anything else gives null.
        return ids.entries.firstOrNull { it.value == crudo && it.key.startsWith(letra.uppercaseChar()) }?.value
    }

    /**
     * Lee la respuesta de entreno: título, resumen, calentamiento y una entrada por ejercicio.
     */
    fun leerEntreno(texto: String, ids: Map<String, String>): JsonObject {
        var titulo = ""
        var resumen = ""
        var calentamiento: JsonElement = JsonNull
        val ejercicios = mutableListOf<JsonElement>()
        for (l in lineas(texto)) {
            // A line is a label only if a colon comes before the first pipe, so an exercise reason
            // such as "Espalda: ..." in a later field does not make it a label.
            val rotulado = if (l.substringBefore('|').contains(':')) rotulo(l) else null
            if (rotulado == null) {
                // Sin rótulo: una línea de ejercicio.
                val c = l.split('|').map { it.trim() }
                when {
                    // Lines with neither a label nor a pipe are ignored.
                    l.contains('|') -> {
                        // An exercise whose id cannot be resolved is dropped.
                        val id = idDe(c[0], ids, 'E') ?: continue
                        ejercicios.add(buildJsonObject {
                            put("id", id)
                            // Defaults: 3 sets, 8 reps, a maximum of reps + 2, and 90 s rest.
                            put("series", entero(c, 1, 3))
                            val reps = entero(c, 2, 8)
                            put("repsMin", reps)
                            // repsMax is never below repsMin: "10 | 8" gives 10 to 10.
                            put("repsMax", entero(c, 3, reps + 2).let { max(it, reps) })
                            put("descansoS", entero(c, 4, 90))
                            // A weight of 0 or a missing weight becomes JSON null.
                            put("pesoKg", numero(c.getOrNull(5))?.takeIf { it > 0 }?.let(::JsonPrimitive) ?: JsonNull)
                            // The remaining fields are joined back with " | ", so a reason that
                            // contains pipes is kept whole.
                            put("motivo", JsonPrimitive(c.drop(6).joinToString(" | ").trim()))
                        })
                    }
                }
                continue
            }
            val (clave, valor) = rotulado
            when (clave) {
                "TITULO", "TITLE" -> titulo = valor
                "RESUMEN", "SUMMARY" -> resumen = valor
                "CALENTAMIENTO", "WARM UP", "WARMUP" -> {
                    val c = valor.split('|').map { it.trim() }
                    calentamiento = idDe(c[0], ids, 'C')?.let { id ->
                        val mins = (numero(c.getOrNull(1))?.roundToInt() ?: 5).coerceIn(3, 5)
                        buildJsonObject {
                            put("id", id)
                            put("minutos", mins)
                        }
                    } ?: JsonNull
                }
            }
        }
        return buildJsonObject {
            put("titulo", titulo)
            put("resumen", resumen)
            put("calentamiento", calentamiento)
            put("ejercicios", JsonArray(ejercicios))
        }
    }

    // endregion
}
