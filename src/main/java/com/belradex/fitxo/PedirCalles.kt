/*
 * Fetches route points for one segment over blocking HTTP. The URL comes from the segment's ends
 * and tipo, the body must parse as a JSON object, PlanRutaGps.deRespuesta builds the result, and
 * any throw yields null.
 */
package com.belradex.fitxo

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.jsonObject

internal fun pedirCalles(ruta: TramoRuta, tipo: String): List<Pair<Double, Double>>? = try {
    val conexion = URL(
        PlanRutaGps.url(
            ruta.desde,
            ruta.hasta,
            tipo,
        ),
    ).openConnection() as HttpURLConnection
    // Both timeouts are in milliseconds; if either expires, the catch returns null.
    conexion.connectTimeout = 8000
    conexion.readTimeout = 10000
    conexion.setRequestProperty("User-Agent", "FitXO-Android")
    val bruto = conexion.inputStream.bufferedReader().use {
        Red.json.parseToJsonElement(it.readText()).jsonObject
    }
    PlanRutaGps.deRespuesta(bruto)
} catch (_: Throwable) {
    null
}
