package com.belradex.fitxo

import java.net.URLEncoder
import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull

/**
 * Lógica pura de «Pistas hoy»: parseo del GeoJSON de `api/movil/pistas`,
 * rutas relativas del endpoint y las etiquetas (texto + color). Sin Android.
 * El color nunca va solo: cada estado trae su texto ([Aqui]).
 */
object EsquiPistasHoyLogica {

    /** Color de la señal de la pista; gris si no se conoce. */
    fun hex(color: String?): String = when (color) {
        "verde" -> "#1FA34A"
        "azul" -> "#1E7FD8"
        "roja" -> "#E02424"
        "negra" -> "#1A1A1A"
        "naranja" -> "#F28C1E"
        else -> "#8A8F98"
    }

    /** Gris azulado para los remontes, distinto a todos los «color» del catálogo. */
    const val HEX_REMONTE = "#4B5563"

    /** Magenta para dibujar la ruta propia. */
    const val HEX_RUTA = "#D946EF"

    /** Una pista (o remonte) lista para dibujar. */
    data class Linea(
        val id: String,
        val remonte: Boolean,
        val nombre: String?,
        val color: String?,
        val hex: String,
        /** Pares (lat, lon). */
        val puntos: List<Pair<Double, Double>>,
    ) {
        val negra: Boolean get() = color == "negra"
    }

    /** Una estación con su geometría. */
    data class Estacion(
        val id: String,
        val nombre: String,
        val atribucion: String,
        /** sur, oeste, norte, este. */
        val bbox: List<Double>,
        val lineas: List<Linea>,
    )

    /** Dónde está el usuario ahora: texto, color y si es un remonte. */
    data class Aqui(
        val texto: String?,
        val hex: String?,
        val remonte: Boolean,
    )

    /** Parsea la FeatureCollection de una estación. Null si no trae estación o ninguna línea válida. */
    fun estacion(o: JsonObject?): Estacion? {
        if (o == null) return null
        val meta = o.o("estacion") ?: return null
        val id = meta.s("id") ?: return null
        /**
         * Non-numeric entries are dropped, so the list can end up with other than four values.
         */
        val bbox = (meta["bbox"] as? JsonArray)?.mapNotNull {
            (it as? JsonPrimitive)?.doubleOrNull
        } ?: emptyList()
        val lineas = o.objs("features").mapNotNull { f ->
            val p = f.o("properties") ?: return@mapNotNull null
            val lid = p.s("id") ?: return@mapNotNull null
            val coords = f.o("geometry")?.a("coordinates")
                ?: return@mapNotNull null
            val puntos = coords.mapNotNull { par ->
                val xy = (par as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
                // Extra members such as altitude are ignored; a pair with fewer than two numbers
                // or a non-finite one is dropped on its own, not the whole line.
                if (xy == null || xy.size < 2 || !xy[0].isFinite() || !xy[1].isFinite()) null
                else Pair(xy[1], xy[0]) // GeoJSON va [lon, lat]; se guarda (lat, lon)
            }
            // A line needs at least two valid points to be drawn, so shorter ones are skipped.
            if (puntos.size < 2) return@mapNotNull null
            val remonte = p.s("tipo") == "remonte"
            Linea(
                id = lid,
                remonte = remonte,
                nombre = p.s("nombre"),
                color = p.s("color"),
                hex = p.s("hex")
                    ?: (if (remonte) HEX_REMONTE else hex(p.s("color"))),
                puntos = puntos,
            )
        }
        /**
         * A station whose lines were all discarded counts as absent even if its metadata is
         * present.
         */
        if (lineas.isEmpty()) return null
        return Estacion(
            id = id,
            nombre = meta.s("nombre") ?: id,
            atribucion = o.s("atribucion") ?: "© colaboradores de OpenStreetMap",
            bbox = bbox,
            lineas = lineas,
        )
    }

    /** ¿El punto cae en la caja de la estación con un margen (~3 km, en grados)? */
    fun contiene(bbox: List<Double>, lat: Double, lon: Double): Boolean {
        // A missing or malformed box never contains any point.
        if (bbox.size != 4) return false
        val margenLat = 0.027 // ~3 km
        // Clamping the cosine at 0.2 keeps the longitude margin finite near the poles; at latitude
        // 60 the cosine is 0.5, so the margin becomes 0.054 degrees.
        val coseno = cos(Math.PI * lat / 180.0).let { max(0.2, it) }
        val margenLon = margenLat / coseno // ~3 km reales en este paralelo
        return lat >= bbox[0] - margenLat && lat <= bbox[2] + margenLat &&
            lon >= bbox[1] - margenLon && lon <= bbox[3] + margenLon
    }

    // --- Rutas relativas del endpoint ---------------------------------------------

    /** Ruta relativa de las pistas cerca de una posición. */
    fun rutaCerca(lat: Double, lon: Double): String =
        "api/movil/pistas?lat=%.5f&lon=%.5f".format(Locale.ROOT, lat, lon)

    /** Ruta relativa del GeoJSON de una estación. */
    fun rutaEstacion(id: String): String =
        "api/movil/pistas?estacion=" + URLEncoder.encode(id, "UTF-8")

    /**
     * Ruta relativa (sin `/` inicial) tomada de [mapa] si apunta a `api/movil/pistas`;
     * si no, la de la estación [id]. Null si no hay ninguna.
     */
    fun rutaMapa(mapa: String?, id: String?): String? {
        val limpio = mapa?.trim()
        // A mapa path is accepted only if it names the endpoint; otherwise the station id is used.
        if (!limpio.isNullOrEmpty() && "api/movil/pistas" in limpio) {
            return limpio.trimStart('/')
        }
        if (!id.isNullOrBlank()) return rutaEstacion(id)
        return null
    }

    /** Cuerpo JSON con los puntos recientes (a 60 o menos de `t` del último).
     *  Null si hay menos de 3 puntos. */
    fun cuerpoAqui(ps: List<EsquiGrabacionLogica.Punto>): JsonObject? {
        val ultimo = ps.lastOrNull() ?: return null
        // The window is measured back from the last point, so the list is expected in time order.
        val recientes = ps.filter { ultimo.t - it.t <= 60.0 }
        if (recientes.size < 3) return null
        return buildJsonObject {
            put("puntos", JsonArray(recientes.map { it.paraServidor() }))
        }
    }

    /** Lee el «aquí» de la respuesta del servidor. */
    fun aqui(j: JsonObject): Aqui {
        val a = j.o("aqui")
        val remonte = a?.s("tipo") == "remonte"
        return Aqui(
            texto = j.s("texto"),
            hex = if (remonte) HEX_REMONTE else hex(a?.s("color")),
            remonte = remonte,
        )
    }

    /**
     * Título de la tarjeta: el texto del servidor, el aviso o, si no hay ninguno,
     * un estado según haya estación y puntos.
     */
    fun titulo(
        en: Boolean,
        texto: String?,
        aviso: String?,
        conEstacion: Boolean,
        sinPuntos: Boolean,
    ): String {
        // Server text takes precedence over the local aviso.
        if (texto != null) return texto
        if (aviso != null) return aviso
        return when {
            conEstacion -> EsquiGrabacionTextos.t(en, "Fuera de pista")
            sinPuntos -> EsquiGrabacionTextos.t(en, "Esperando el GPS…")
            else -> EsquiGrabacionTextos.t(en, "Buscando las pistas…")
        }
    }
}
