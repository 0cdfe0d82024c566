/*
 * Holds the decision and formatting rules behind the ski portada. They cover which screen opens
 * first, which station a ficha points to, link colours and in-app routes, and the portada API
 * path. They also cover the event banner read from the portada JSON with its per-station dismissal
 * keys, and reading "mi estación" and vote results from server responses. No mutable state is kept
 * here. Every route that carries user or server values URL-encodes them with enc.
 */
package com.belradex.fitxo

import java.net.URLEncoder
import java.util.Locale

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lógica pura de la portada Esquí: ids, fichas, rutas nativas, formato de datos y reglas de decisión.
 */
object EsquiPortadaLogica {

    private val T = EsquiEstacionTextos

    /**
     * Ids in this set get a native route in rutaEnlace. Any other id, apart from the estacion and
     * meteo cases checked first, keeps its web url.
     */
    val nativos = setOf("hoteles", "escuelas", "alquiler", "guia", "eventos", "restaurantes")

    // ── Textos generados ──────────
    fun textoPronto(nombre: String) = T.f("Estamos preparando %s. Muy pronto tendrás su plano, pistas y directorio.", nombre)
    fun textoAviso(nombre: String, marcada: Boolean) =
        if (marcada) T.f("Mi estación: %s", nombre) else T.t("Ya no es tu estación")
    fun textoSugerencia(nombre: String) = T.f("¿Es %s tu estación?", nombre)
    fun textoVoto(votada: Boolean) = T.t(if (votada) "Voto guardado" else "Voto quitado")

    /** La portada se abre en el selector si no hay estación disponible elegida. */
    fun empezarEnLista(mia: String?, estaciones: List<EsquiPortadaDatos.EstacionLista>): Boolean {
        // With no stations there is nothing to pick, so the selector is not opened.
        if (estaciones.isEmpty()) return false
        if (mia == null) return true
        // Opens the list when the saved id is absent or only matches a station marked pronto. For
        // example, mia = "x" where x is pronto gives true.
        return estaciones.none { it.id == mia && !it.pronto }
    }

    fun estacionDeFicha(d: EsquiPortadaDatos?, ficha: String?): EsquiPortadaDatos.EstacionLista? {
        if (d == null || ficha == null) return null
        // Stations marked pronto are never returned. If several stations share a ficha, the first
        // in list order wins.
        return d.estaciones.firstOrNull { !it.pronto && it.ficha == ficha }
    }

    /** De tres en tres. */
    fun <T> deTresEnTres(xs: List<T>): List<List<T>> = xs.chunked(3)

    /** Color de cada enlace. */
    fun hexEnlace(id: String): String = when (id) {
        "nieve" -> "#4D9EED"
        "meteo" -> "#ED9E14"
        "estacion" -> "#1E7FD8"
        "hoteles" -> "#118F83"
        "alquiler" -> "#0F756E"
        "escuelas" -> "#7D3BED"
        "restaurantes" -> "#E86B21"
        "guia" -> "#17A34A"
        "eventos" -> "#8C54D9"
        else -> "#118F83"
    }

    /**
     * Same colour as the meteo link.
     */
    const val HEX_MI_ESTACION = "#ED9E14"

    /**
     * Without a station the link's own url is used unchanged. With one, the station and the
     * original url travel as query parameters. For example, estacion "la mola" gives
     * "?estacion=la+mola&web=...". An "estacion" link goes to RUTA_INFO only when nativa is set.
     * Otherwise it falls through, and since "estacion" is not in nativos, it ends on e.url.
     */
    fun rutaEnlace(e: EsquiEstacionFicha.Enlace, estacion: String?): String {
        if (estacion == null) return e.url
        val q = "?estacion=${enc(estacion)}&web=${enc(e.url)}"
        return when {
            e.id == "estacion" && e.nativa -> "$RUTA_INFO$q"
            e.id == "meteo" -> "$RUTA_METEO$q"
            e.id in nativos -> "/entrenar/esqui/${e.id}$q"
            else -> e.url
        }
    }

    /**
     * Both values are encoded, so an id like "a&b" becomes "a%26b" and cannot split the query.
     */
    fun rutaEvento(estacion: String, id: String) =
        "/entrenar/esqui/eventos?estacion=${enc(estacion)}&evento=${enc(id)}"

    /**
     * The escuela parameter is added only when que is "escuela", and that case uses the plural
     * escuelas path. For example, que = "escuela", escuela = "e1", web = null gives
     * /entrenar/esqui/escuelas?estacion=X&escuela=e1.
     */
    fun rutaDirectorio(que: String, estacion: String, web: String?, escuela: String? = null): String {
        val p = mutableListOf("estacion=${enc(estacion)}").apply { if (web != null) add("web=${enc(web)}") }
        if (que == "escuela" && escuela != null) return "/entrenar/esqui/escuelas?${(p + "escuela=${enc(escuela)}").joinToString("&")}"
        return "/entrenar/esqui/$que?${p.joinToString("&")}"
    }

    /**
     * Form encoding: spaces become '+', and reserved characters are percent-escaped.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    const val RUTA_REGISTRAR = "/entrenar/esqui/registrar"
    const val RUTA_HISTORIAL = "/entrenar/historial?deporte=esqui"
    const val RUTA_ESTADISTICAS = "/entrenar/esqui/estadisticas"
    const val RUTA_CLASIFICACION = "/entrenar/esqui/clasificacion"
    const val RUTA_INFO = "/entrenar/esqui/info"
    const val RUTA_METEO = "/entrenar/esqui/meteo"
    /**
     * This path, like RUTA_HISTORIAL, already has a query string, so any further parameter must be
     * joined with & rather than ?.
     */
    const val RUTA_AVISOS = "/avisos?tipo=estacion_esqui&desde=esqui"

    /** Ruta del API de la portada, con la posición si la hay. */
    fun rutaPortada(lat: Double?, lon: Double?): String =
        if (lat != null && lon != null)
            "api/movil/esqui?lat=${"%.4f".format(Locale.ROOT, lat)}&lon=${"%.4f".format(Locale.ROOT, lon)}"
        else "api/movil/esqui"

    // ── Banda de eventos ──

    data class Banda(val texto: String, val id: String, val dia: String)

    /** La banda sale del JSON de la portada junto con su "hoy"; si falta algún dato no hay banda. */
    fun banda(o: JsonObject?): Pair<Banda, String>? {
        /**
         * Each missing piece returns null, so a banner is never built with partial data.
         */
        if (o == null || !o.b("disponible")) return null
        val b = o.o("banda") ?: return null
        val texto = b.s("texto") ?: return null
        val id = b.s("id") ?: return null
        val dia = b.s("dia") ?: return null
        val hoy = o.s("hoy") ?: dia   // sin hoy, el día de la banda
        return Pair(Banda(texto, id, dia), hoy)
    }

    /**
     * The banner shows unless it was closed on this same hoy value. A null (never closed) or an
     * earlier closing day shows it again.
     */
    fun saleBanda(hoy: String, cerradaEl: String?): Boolean = cerradaEl != hoy

    const val CLAVE_CALLADAS = "esqui.miEstacion.calladas"
    /**
     * One key per station, so closing the banner of one station leaves the other stations' banners
     * showing.
     */
    fun claveBandaCerrada(estacion: String) = "esqui.eventos.bandaCerrada.$estacion"

    fun rutaEventos(estacion: String) = "api/movil/esqui/eventos?estacion=${enc(estacion)}"

    // ── "Mi estación" ──────────────────
    const val CLAVE_MI_ESTACION = "esqui.miEstacion"

    /**
     * Null when the response has no miEstacion object or that object yields no id.
     */
    fun miEstacionDeRespuesta(o: JsonObject): String? =
        o.o("miEstacion")?.s("id")

    /**
     * Null when votada is missing or is not a primitive. Otherwise the result of
     * EsquiEstacionLogica.siNo is returned as is.
     */
    fun votadaDeRespuesta(o: JsonObject): Boolean? =
        (o["votada"] as? JsonPrimitive)?.let { EsquiEstacionLogica.siNo(it) }
}
