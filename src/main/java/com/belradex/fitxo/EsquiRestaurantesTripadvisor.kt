package com.belradex.fitxo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Datos de TripAdvisor de un restaurante de estación.
 *
 * Forma del JSON:
 *   disponible: Boolean
 *   nombre: String?, nota: Number?, numOpiniones: Number?,
 *   url, urlFotos, urlOpinar: String?
 *   fotos: lista de { url, credito }?
 */
data class EsquiRestaurantesTripadvisor(
    val disponible: Boolean,
    val nombre: String? = null,
    val nota: Double? = null,
    val numOpiniones: Int? = null,
    val url: String? = null,
    val urlFotos: String? = null,
    val urlOpinar: String? = null,
    val fotos: List<Pair<String, String?>>? = null // url, crédito
) {
    companion object {
        /** Lee los datos de [o]; las fotos sin url se descartan. */
        fun de(o: JsonObject): EsquiRestaurantesTripadvisor {
            // A missing or non-array "fotos" gives null rather than an empty list, and entries
            // that are not objects are skipped.
            val fotos = (o["fotos"] as? JsonArray)?.mapNotNull { e ->
                val obj = e as? JsonObject ?: return@mapNotNull null
                // Photos without a url are dropped, so every kept pair has a url; the credit may
                // still be null.
                val url = esquiDirTexto(obj, "url") ?: return@mapNotNull null
                url to esquiDirTexto(obj, "credito")
            }
            // A missing "disponible" counts as false, and the other fields stay null when absent.
            return EsquiRestaurantesTripadvisor(
                disponible = esquiDirBool(o, "disponible") ?: false,
                nombre = esquiDirTexto(o, "nombre"),
                nota = d(o, "nota"),
                numOpiniones = esquiDirInt(o, "numOpiniones"),
                url = esquiDirTexto(o, "url"),
                urlFotos = esquiDirTexto(o, "urlFotos"),
                urlOpinar = esquiDirTexto(o, "urlOpinar"),
                fotos = fotos
            )
        }
    }
}
