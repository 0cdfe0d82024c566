package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lógica pura del modo Compartir. Sin estado ni Android: cada
 * función devuelve el mismo resultado para los mismos argumentos.
 */
object CompartirLogica {
    /** Tope de duración del clip, en segundos. */
    const val MAX_SEGUNDOS_VIDEO = 30

    /**
     * Huella de cambios del resumen: kcal, FC media, series y los dígitos
     * del volumen, unidos con guiones.
     */
    fun huella(r: JsonObject): String {
        // A missing field counts as 0, so absent and zero values give the same fingerprint.
        val kcal = r.entero("kcal") ?: 0
        val fc = r.entero("fcMedia") ?: 0
        val series = r.entero("series") ?: 0
        // Only digits are kept, so "1.250 kg" and "1250kg" both give "1250".
        val volumen = (r.s("volumen") ?: "").filter { it.isDigit() }
        return "$kcal-$fc-$series-$volumen"
    }

    /**
     * Orígenes guardados en la lista de fotos/vídeos. Acepta tanto
     * objetos `{id,url}` como strings sueltos.
     */
    fun medios(o: JsonObject?): List<Pair<String?, String>> =
        o?.a("fotos")
            .orEmpty()
            .mapNotNull { item ->
                when (item) {
                    is JsonObject -> item.s("url")?.let { item.s("id") to it }
                    is JsonPrimitive -> null to item.content
                    else -> null
                }
            }

    private const val PREFIJO = "/api/foto/sesion/"

    /**
     * El ID que une la foto y su vídeo opcional, o null si la ruta no es
     * una foto de sesión.
     */
    fun id(ruta: String): String? {
        // The query is cut first so "?w=" or "?video=" never become part of the ID.
        val nohi = ruta.substringBefore('?')
        if (!nohi.startsWith(PREFIJO)) return null
        val id = nohi.removePrefix(PREFIJO)
        // An empty ID or one with further path segments is not a session photo.
        return id.takeIf { it.isNotEmpty() && '/' !in it }
    }

    /**
     * Los segundos marcados con `?video=N` (el número de segundos del clip),
     * o null para una foto normal: solo cuenta si es un número positivo.
     */
    fun segundos(ruta: String): Int? {
        // A video mark only counts on a session photo route.
        id(ruta) ?: return null
        // With no '?' the query is empty, so a bare session photo yields null; "video=0" or
        // "video=abc" also yield null.
        val query = ruta.substringAfter('?', "")
        return query.split('&')
            .firstOrNull { it.startsWith("video=") }
            ?.substringAfter('=')
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
    }

    /** Si la ruta apunta a un clip en vez de a una foto fija. */
    fun esVideo(ruta: String): Boolean = segundos(ruta) != null

    /** La ruta de la foto sin el añadido de vídeo: es el fotograma de portada. */
    fun poster(ruta: String, ancho: Int? = null): String {
        val id = id(ruta) ?: return ruta
        // Any original query, "video=" included, is dropped; only the width is kept.
        val w = if (ancho == null) "" else "?w=$ancho"
        return "$PREFIJO$id$w"
    }

    /** El .mp4 de una ruta de vídeo. */
    fun mp4(ruta: String): String? = id(ruta)?.let { "/api/video/sesion/$it" }

    /** "0:34" — un pie de foto humano, no segundos crudos. */
    fun duracion(s: Int): String = "%d:%02d".format(maxOf(0, s) / 60, maxOf(0, s) % 60)

    /**
     * Lo que mandamos a `ocultar` según lo que marcaron las casillas del
     * editor: "salida", "llegada", ambas separadas por coma, o "no" si no
     * hay ninguna marcada.
     */
    fun ocultar(salida: Boolean, llegada: Boolean): String =
        when {
            salida && llegada -> "salida,llegada"
            salida -> "salida"
            llegada -> "llegada"
            else -> "no"
        }

    /**
     * El aviso del editor cuando el recorrido es tan corto que el recorte
     * se limita a un cuarto de su longitud en vez de 200 m; null si no hace
     * falta avisar.
     */
    fun avisoRecorte(metros: Int, salida: Boolean, llegada: Boolean, en: Boolean): String? {
        if (!salida && !llegada) return null
        // Below 800 m a quarter of the route is under 200 m, so the cap is the smaller figure and
        // the warning applies; zero or negative lengths never warn.
        if (metros <= 0 || metros >= 800) return null

        // Example: 600 m gives round(150.0) = 150 m hidden; 800 m or more would give the full 200.
        val comido = Math.round(minOf(200.0, metros / 4.0)).toInt()
        val zona = if (en) {
            when {
                salida && llegada -> "from the start and the finish"
                salida -> "from the start"
                else -> "from the finish"
            }
        } else {
            when {
                salida && llegada -> "de la salida y de la llegada"
                salida -> "de la salida"
                else -> "de la llegada"
            }
        }

        return if (en) {
            "Short route ($metros m): $comido m are hidden $zona, not 200, so some of the map shows."
        } else {
            "Recorrido corto ($metros m): se ocultan $comido m $zona, no 200, para que se vea algo del mapa."
        }
    }
}
