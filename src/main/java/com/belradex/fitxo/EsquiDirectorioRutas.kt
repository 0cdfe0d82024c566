package com.belradex.fitxo

/**
 * Rutas nativas del «directorio de la estación».
 *
 * Se aceptan tanto `/entrenar/esqui/…` como `/esqui/…`.
 */
object EsquiDirectorioRutas {
    const val BASE = "/entrenar/esqui/"

    /** Servicios del directorio. */
    val SERVICIOS = listOf("escuelas", "alquiler", "restaurantes", "hoteles", "guia", "eventos")

    /** Servicios que tienen `/ficha` (guía no tiene ninguna). */
    val CON_FICHA = setOf("escuelas", "alquiler", "restaurantes", "hoteles", "eventos")

    private val PARAM_FICHA = mapOf(
        "escuelas" to "escuela",
        "alquiler" to "tienda",
        "restaurantes" to "restaurante",
        "hoteles" to "hotel",
        "eventos" to "evento",
    )
    /** Pantalla principal (sin `abierta`) o con hoja de detalle abierta (`abierta`) + web opcional. */
    fun pantalla(servicio: String, estacion: String, web: String? = null, abierta: String? = null): String {
        val base = "$BASE$servicio?estacion=${EsquiDirectorioLogica.codificar(estacion)}"
        val w = if (web.isNullOrEmpty()) "" else "&web=${EsquiDirectorioLogica.codificar(web)}"
        val ab = abierta?.let { "&${PARAM_FICHA[servicio].orEmpty()}=${EsquiDirectorioLogica.codificar(it)}" }.orEmpty()
        return base + w + ab
    }

    /** Hoja de detalle (`/ficha`). */
    fun ficha(servicio: String, estacion: String, id: String): String =
        "$BASE$servicio/ficha?estacion=${EsquiDirectorioLogica.codificar(estacion)}" +
            "&id=${EsquiDirectorioLogica.codificar(id)}"

    /** Un destino del directorio. */
    data class Destino(
        val servicio: String,
        val estacion: String,
        val web: String?,
        val ficha: String?,
        /** Elemento abierto en la lista (p. ej. `/restaurantes?restaurante=<id>`). */
        val abierta: String? = null,
    )

    /** Parsea una ruta del directorio. Acepta `/entrenar/esqui/…` y `/esqui/…` (compat.). */
    fun de(ruta: String): Destino? {
        val camino = ruta.substringBefore('?').trimEnd('/')
        val trasPrefijo = when {
            camino.startsWith(BASE) ->
                camino.removePrefix(BASE)
            camino.startsWith("/esqui/") ->
                camino.removePrefix("/esqui/")
            else -> return null
        }
        val partes = trasPrefijo.split("/")
        val servicio = partes[0]
        if (servicio !in SERVICIOS) return null
        val conFicha = if (partes.size == 1) {
            false
        } else if (partes.size == 2 && partes[1] == "ficha" && servicio in CON_FICHA) {
            true
        } else {
            return null
        }

        val params = ruta.substringAfter('?', "")
            .split('&')
            .filter { it.contains('=') }
            .associate { it.substringBefore('=') to EsquiDirectorioLogica.descodificar(it.substringAfter('=')) }

        val estacion = params["estacion"]?.takeIf { it.isNotEmpty() } ?: "sierra-nevada"
        val id = params["id"]?.takeIf { it.isNotEmpty() }
        if (conFicha && id == null) return null

        // Sin `/ficha`, el elemento abierto sale del parámetro propio del servicio o, si falta, del id.
        val paramLista = PARAM_FICHA[servicio]
        val abierta = if (!conFicha) {
            (paramLista?.let { params[it] } ?: id)?.takeIf { it.isNotEmpty() && servicio in CON_FICHA }
        } else {
            null
        }
        val ficha = if (conFicha) id else null
        return Destino(servicio, estacion, params["web"]?.takeIf { it.isNotEmpty() }, ficha, abierta)
    }

    /** Web externa por defecto si no llega `web`. */
    fun webPorDefecto(servicio: String): String =
        if (servicio == "restaurantes")
            "https://sierranevada.es/es/invierno/la-estacion/servicios/restaurantes-y-bares/"
        else
            "https://sierranevada.es/"

}
