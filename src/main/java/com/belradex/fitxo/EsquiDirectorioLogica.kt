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
