/*
 * Null-tolerant typed getters over a kotlinx JsonObject, each falling back to null, false or an
 * empty list. The plain-function twins delegate to the extensions and carry their own JVM names,
 * because each pair would otherwise compile to the same static signature.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

// Lecturas tipadas de JsonObject: null, false o vacío si la clave falta o no es del tipo esperado.
fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.let { if (it is JsonNull) null else it.content }

fun JsonObject.b(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false

fun JsonObject.d(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull

fun JsonObject.o(k: String): JsonObject? = this[k] as? JsonObject

/**
 * A missing or non-array value gives an empty list, so callers can iterate without null checks.
 */
fun JsonObject.a(k: String): List<JsonElement> = (this[k] as? JsonArray) ?: emptyList()

/**
 * Elements that are not JSON objects are silently dropped.
 */
fun JsonObject.objs(k: String): List<JsonObject> = a(k).mapNotNull { it as? JsonObject }

// Las mismas lecturas llamadas como s(obj, "k").
@JvmName("sDe") fun s(o: JsonObject, k: String): String? = o.s(k)
@JvmName("bDe") fun b(o: JsonObject, k: String): Boolean = o.b(k)
@JvmName("dDe") fun d(o: JsonObject, k: String): Double? = o.d(k)
@JvmName("oDe") fun o(o: JsonObject, k: String): JsonObject? = o.o(k)
@JvmName("aDe") fun a(o: JsonObject, k: String): List<JsonElement> = o.a(k)
@JvmName("objsDe") fun objs(o: JsonObject, k: String): List<JsonObject> = o.objs(k)
