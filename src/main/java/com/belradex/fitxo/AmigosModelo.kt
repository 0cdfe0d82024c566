/*
 * Reads optional integers and string lists from JSON objects, and URL-encodes text as UTF-8.
 */
package com.belradex.fitxo

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

// Decimal values are truncated to an integer.
fun JsonObject.enteroPA(k: String): Int? {
    // A missing key, an array or an object gives null.
    val p = this[k] as? JsonPrimitive ?: return null
    // For example, 7.9 gives 7, and a quoted "12" still parses as 12.
    return p.intOrNull ?: p.doubleOrNull?.toInt()
}

/**
 * Elements that are not primitives, or are JSON null, are dropped.
 */
fun JsonObject.textosPA(k: String): List<String> = a(k).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

@JvmName("textosPADe") fun textosPA(o: JsonObject, k: String): List<String> = o.textosPA(k)

fun codPA(x: String): String = URLEncoder.encode(x, "UTF-8")
