/*
 * Keeps a queue of pending gym edits as JSON ops. op builds and validates one op from a field map,
 * and fundir either appends it or merges it into a matching last op. codificar and decodificar
 * store the queue as a JSON string, while reintentar decides whether a failed upload is worth
 * retrying. encima replays the queued ops in order over a workout state, so that state shows edits
 * not yet uploaded. Functions return new lists and objects and leave their inputs untouched.
 */
package com.belradex.fitxo

import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Lógica de la cola de cambios del gym: crear, fusionar, aplicar y
 * (de)serializar ops. Todo el estado aquí es `JsonObject`.
 */
object ColaGymLogica {
    const val PREFIJO = "colaGym."

    /** Acciones que SÍ entran en la cola. */
    val ACCIONES = setOf("serie", "serieCardio", "anadirSerie", "quitarSerie")

    /**
     * Builds the id from "m" plus the first 24 hex characters of a random UUID with its dashes
     * removed, so every id is 25 characters long.
     */
    fun nuevoId(): String =
        "m" + UUID.randomUUID().toString().replace("-", "").take(24)

    /**
     * JsonElement is checked first, so existing JSON passes through unchanged. Maps and lists
     * convert recursively, map keys go through toString, and any other value, such as a String,
     * becomes a JSON string.
     */
    fun aJson(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Map<*, *> -> buildJsonObject {
            for ((k, x) in v) put(k.toString(), aJson(x))
        }
        is List<*> -> JsonArray(v.map { aJson(it) })
        else -> JsonPrimitive(v.toString())
    }

    /**
     * Construye una op (sin `sessionId`) y la valida: si la acción no está
     * en [ACCIONES], devuelve null.
     */
    fun op(campos: Map<String, Any?>, id: String = nuevoId()): Op? {
        // Any sessionId entry is dropped before the fields are stored.
        val obj = JsonObject(
            campos.filterKeys { it != "sessionId" }.mapValues { (_, v) -> aJson(v) },
        )
        val op = Op(id, obj)
        // A missing accion reads as an empty string, which is not in ACCIONES, so such an op is
        // rejected.
        return if (op.accion in ACCIONES) op else null
    }

    /**
     * Fusión: si la cola acaba en una op `serie`/`serieCardio` de la misma
     * acción y la misma serie (y no es la que está [saliendo]), la nueva se
     * funde con ella en vez de apilarse. Devuelve la cola nueva.
     */
    fun fundir(cola: List<Op>, nueva: Op, saliendo: String? = null): List<Op> {
        val ultima = cola.lastOrNull()
        if (ultima != null && ultima.id != saliendo &&
            nueva.accion in setOf("serie", "serieCardio") &&
            ultima.accion == nueva.accion &&
            nueva.setId != null &&
            ultima.setId == nueva.setId
        ) {
            // Later fields win through map addition, and the older op's id is kept. For example,
            // {kg:50} followed by {kg:52, reps:8} becomes {kg:52, reps:8}. An op whose id equals
            // saliendo is never modified; the new op is appended instead.
            return cola.dropLast(1) + ultima.copy(campos = JsonObject(ultima.campos + nueva.campos))
        }
        return cola + nueva
    }

    // Backoff: 2 s, 4 s, 8 s… tope 60 s.
    fun espera(intento: Int): Long = minOf(60_000L, 1000L shl maxOf(1, minOf(intento, 6)))

    /**
     * Gives the numeric value of a non-null primitive; a quoted string that parses as a number
     * also yields a value. Anything else gives null.
     */
    private fun JsonElement?.num(): Double? =
        if (this is JsonPrimitive && this !is JsonNull) doubleOrNull else null

    /**
     * Reaplica las ops de la cola, en orden, sobre un estado de entreno y
     * recalcula `hechas` y `total`.
     */
    fun encima(
        s: JsonObject,
        ops: List<Op>,
    ): JsonObject {
        // An empty queue returns the very same state object.
        if (ops.isEmpty()) return s
        // These copies of each exercise's sets stay index-aligned with the ejercicios array, so
        // the result can be rebuilt by position.
        val ejercicios: MutableList<MutableList<JsonObject>> =
            s.objs("ejercicios").map { it.objs("series").toMutableList() }
                .toMutableList()
        val exerciseIds = s.objs("ejercicios").map { it.s("id") }
        var hechas = s.entero("hechas") ?: 0
        var total = s.entero("total") ?: 0

        for (op in ops) {
            when (op.accion) {
                "anadirSerie" -> {
                    // The op is skipped if the exercise is unknown, setId is missing, or the
                    // exercise has no set to copy from.
                    val ei = exerciseIds.indexOf(op.exerciseId).takeIf { it >= 0 } ?: continue
                    val setId = op.setId ?: continue
                    val ultima = ejercicios[ei].lastOrNull() ?: continue
                    // A set id that is already present is skipped, so replaying the same op twice
                    // adds only one set.
                    if (ejercicios[ei].any { it.s("id") == setId }) continue
                    ejercicios[ei].add(
                        buildJsonObject {
                            put("id", setId)
                            // The new n is the last set's n plus one, falling back to the list
                            // size. For example, if the last of three sets has n=3, the new set
                            // gets 4.
                            put("n", (ultima.entero("n") ?: ejercicios[ei].size) + 1)
                            put("kg", ultima["kg"] ?: JsonNull)
                            put("reps", ultima["reps"] ?: JsonNull)
                            put("segundos", ultima["segundos"] ?: JsonNull)
                            put("hecha", false)
                            put("calent", false)
                        },
                    )
                    total += 1
                }

                "quitarSerie" -> {
                    val setId = op.setId ?: continue
                    // The set is searched for by its id across all exercises; exerciseId is not
                    // used here.
                    val ei = ejercicios.indexOfFirst { e -> e.any { it.s("id") == setId } }
                    if (ei >= 0) {
                        val i = ejercicios[ei].indexOfFirst { it.s("id") == setId }
                        // Removing a set that was done also takes it out of the done count.
                        if (ejercicios[ei][i].b("hecha")) hechas -= 1
                        ejercicios[ei].removeAt(i)
                        total -= 1
                    }
                }

                "serie", "serieCardio" -> {
                    val setId = op.setId ?: continue
                    val ei = ejercicios.indexOfFirst { e -> e.any { it.s("id") == setId } }
                    if (ei < 0) continue
                    val i = ejercicios[ei].indexOfFirst { it.s("id") == setId }
                    val m = ejercicios[ei][i].toMutableMap()
                    // The previous done flag is kept so the counter changes only on a transition.
                    val haciaAntes = ejercicios[ei][i].b("hecha")
                    // Delta: solo se tocan los campos que trae esta op.
                    for (c in listOf("kg", "reps", "segundos")) {
                        if (!op.campos.containsKey(c)) continue
                        val x = op.campos[c].num()
                        // kg stays a double, while reps and segundos are rounded, so 7.6 becomes
                        // 8. A key that is present but non-numeric clears the field to JsonNull.
                        m[c] = x?.let { if (c == "kg") JsonPrimitive(it) else JsonPrimitive(it.roundToInt()) }
                            ?: JsonNull
                    }
                    (op.campos["valores"] as? JsonObject)?.let { delta ->
                        m["valores"] = JsonObject(
                            buildMap {
                                // The filtered delta replaces the stored valores object as a
                                // whole; keys missing from the op are not carried over.
                                for ((k, x) in delta) {
                                    // Solo sobreviven los valores numéricos; un `null`
                                    // explícito se descarta aquí.
                                    if (x.num() != null) {
                                        put(k, x)
                                    }
                                }
                            },
                        )
                    }
                    (op.campos["hecha"] as? JsonPrimitive)?.booleanOrNull?.let { m["hecha"] = JsonPrimitive(it) }
                    // A missing or non-boolean hecha counts as false.
                    val despues = (m["hecha"] as? JsonPrimitive)?.booleanOrNull ?: false
                    if (despues != haciaAntes) hechas += if (despues) 1 else -1
                    ejercicios[ei][i] = JsonObject(m)
                }

                else -> continue
            }
        }

        // Each exercise keeps its other fields and gets its rebuilt series, and both counters are
        // clamped at zero.
        return JsonObject(
            s + mapOf(
                "ejercicios" to JsonArray(
                    s.objs("ejercicios").mapIndexed { i, e ->
                        JsonObject(e + ("series" to JsonArray(ejercicios[i])))
                    },
                ),
                "hechas" to JsonPrimitive(maxOf(0, hechas)),
                "total" to JsonPrimitive(maxOf(0, total)),
            ),
        )
    }

    /**
     * Each op is written as {id, campos}, which is the shape decodificar reads back.
     */
    fun codificar(ops: List<Op>): String =
        JsonArray(ops.map { buildJsonObject { put("id", it.id); put("campos", it.campos) } }).toString()

    /**
     * Null text, invalid JSON or a non-array gives an empty list. Elements without a string id or
     * an object campos are skipped.
     */
    fun decodificar(t: String?): List<Op> = runCatching {
        val json = Red.json
        if (t == null) return emptyList()
        (json.parseToJsonElement(t) as JsonArray).mapNotNull { el ->
            val o = el.jsonObject
            Op(
                id = o.s("id") ?: return@mapNotNull null,
                campos = o["campos"] as? JsonObject ?: return@mapNotNull null,
            )
        }
    }.getOrDefault(emptyList())

    /** ¿Merece reintentar la subida? Sí con error de red (0), 401, 408, 425, 429 y 5xx. */
    fun reintentar(codigo: Int): Boolean =
        codigo == 0 || codigo == 401 || codigo == 408 || codigo == 425 || codigo == 429 || codigo in 500..599

    /**
     * accion, setId and exerciseId are read from campos on every access rather than stored.
     */
    data class Op(val id: String, val campos: JsonObject) {
        val accion: String get() = campos.s("accion") ?: ""
        val setId: String? get() = campos.s("setId")
        val exerciseId: String? get() = campos.s("exerciseId")
    }
}
