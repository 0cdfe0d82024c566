package com.belradex.fitxo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

// Lectura de campos de un objeto JSON que devuelve nulo si faltan o no son del tipo esperado.

internal fun JsonObject.esquiDirBool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.booleanOrNull

/**
 * Quoted numbers are refused, so "3" gives null. A non-integer such as 3.5 also gives null.
 */
internal fun JsonObject.esquiDirInt(k: String): Int? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.intOrNull

internal fun JsonObject.esquiDirTexto(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull && it.isString }?.content

internal fun JsonObject.esquiDirTextos(k: String): List<String>? =
    (this[k] as? JsonArray)?.let { arr ->
        arr.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: return null }
    }

internal fun JsonObject.esquiDirNumeros(k: String): List<Double>? =
    (this[k] as? JsonArray)?.let { arr ->
        arr.map { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.doubleOrNull ?: return null }
    }

// Las mismas lecturas llamadas como esquiDirTexto(obj, "k").
internal fun esquiDirBool(o: JsonObject, k: String): Boolean? = o.esquiDirBool(k)
internal fun esquiDirInt(o: JsonObject, k: String): Int? = o.esquiDirInt(k)
internal fun esquiDirTexto(o: JsonObject, k: String): String? = o.esquiDirTexto(k)
internal fun esquiDirTextos(o: JsonObject, k: String): List<String>? = o.esquiDirTextos(k)
internal fun esquiDirNumeros(o: JsonObject, k: String): List<Double>? = o.esquiDirNumeros(k)
