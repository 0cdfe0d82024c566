/*
 * Builds request URLs for the directory lists of restaurants, hotels, schools and rental shops,
 * and reads display fields from a business's JSON entry. A caller takes the URL and response key
 * from fuente, uses idDe to get the id, then negocio to find the entry in that list. The other
 * helpers derive the location line, text, booking link and point from that entry. Other Ficha
 * variants give null from fuente and idDe.
 */
package com.belradex.fitxo

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

object EsquiPlano3DDirectorioLogica {
    /**
     * The station name is URL-encoded as UTF-8 so spaces and accents fit in the query string.
     */
    private fun fuenteUrl(tipo: String, estacion: String) =
        "api/movil/esqui/$tipo?estacion=" + URLEncoder.encode(estacion, "UTF-8")

    /** URL del endpoint y su clave en la respuesta, para cada tipo soportado. */
    fun fuente(ficha: EsquiPlano3DLogica.Ficha): Pair<String, String>? = when (ficha) {
        is EsquiPlano3DLogica.Ficha.Restaurante -> fuenteUrl("restaurantes", ficha.estacion) to "restaurantes"
        is EsquiPlano3DLogica.Ficha.Hotel -> fuenteUrl("hoteles", ficha.estacion) to "hoteles"
        is EsquiPlano3DLogica.Ficha.Escuela -> fuenteUrl("escuelas", ficha.estacion) to "escuelas"
        is EsquiPlano3DLogica.Ficha.Tienda -> fuenteUrl("alquiler", ficha.estacion) to "tiendas"
        else -> null
    }

    fun idDe(ficha: EsquiPlano3DLogica.Ficha): String? = when (ficha) {
        is EsquiPlano3DLogica.Ficha.Restaurante -> ficha.id
        is EsquiPlano3DLogica.Ficha.Hotel -> ficha.id
        is EsquiPlano3DLogica.Ficha.Escuela -> ficha.id
        is EsquiPlano3DLogica.Ficha.Tienda -> ficha.id
        else -> null
    }

    /**
     * Returns null if directorio is null or no entry matches; with duplicate ids the first one
     * wins.
     */
    fun negocio(directorio: JsonObject?, lista: String, id: String): JsonObject? =
        directorio?.objs(lista)?.firstOrNull { it.s("id") == id }

    /**
     * For example, caseta "B2" with zonaTitulo "Norte" gives "B2 · Norte", and caseta "B2" with
     * oficina "B2" gives just "B2".
     */
    fun donde(n: JsonObject): String =
        listOfNotNull(n.s("caseta") ?: n.s("sitio"), n.s("oficina") ?: n.s("zonaTitulo"))
            .filter { it.isNotEmpty() }.distinct().joinToString(" · ")

    /**
     * Only a null key falls through to the next one, so an empty resumen returns null without
     * trying descripcion.
     */
    fun texto(n: JsonObject): String? =
        (n.s("resumen") ?: n.s("descripcion") ?: n.s("nota"))?.takeIf { it.isNotEmpty() }

    /** URL de reserva del negocio, solo si empieza por "http". */
    fun reserva(n: JsonObject): String? {
        // Tries reservaUrl first, then url inside reserva, then reserva itself.
        val r = n.s("reservaUrl") ?: n.o("reserva")?.s("url") ?: n.s("reserva")
        return r?.takeIf { it.startsWith("http") }
    }

    fun punto(n: JsonObject): List<Double>? {
        val lista = n.a("punto")
            .mapNotNull { ((it as? JsonPrimitive)?.doubleOrNull) }
        // Non-numeric items are dropped before counting, so ["x", 1, 2] still gives [1.0, 2.0].
        // Any count other than two gives null.
        return lista.takeIf { it.size == 2 }
    }

    /**
     * The else branch labels Tienda and any other variant as equipment rental.
     */
    fun etiqueta(ficha: EsquiPlano3DLogica.Ficha, en: Boolean): String = when (ficha) {
        is EsquiPlano3DLogica.Ficha.Restaurante -> EsquiPlano3DTextos.t(en, "Restaurante")
        is EsquiPlano3DLogica.Ficha.Hotel -> EsquiPlano3DTextos.t(en, "Alojamiento")
        is EsquiPlano3DLogica.Ficha.Escuela -> EsquiPlano3DTextos.t(en, "Escuela de esquí")
        else -> EsquiPlano3DTextos.t(en, "Alquiler de material")
    }
}
