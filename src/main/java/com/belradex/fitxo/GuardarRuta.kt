package com.belradex.fitxo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Puntos `[[lat, lon, …], …]` de una respuesta como pares (lat, lon). Lo que no es una lista de al
 * menos dos números se salta; sin lista, ninguno.
 */
fun puntosDeJson(e: JsonElement?): List<Pair<Double, Double>> =
    (e as? JsonArray).orEmpty().mapNotNull { p ->
        val par = p as? JsonArray ?: return@mapNotNull null
        val lat = (par.getOrNull(0) as? JsonPrimitive)?.doubleOrNull
        val lon = (par.getOrNull(1) as? JsonPrimitive)?.doubleOrNull
        if (lat != null && lon != null) lat to lon else null
    }
