package com.belradex.fitxo

import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * Prepara los datos de un día de esquí y el JavaScript para su repetición 3D
 * y para el vídeo que se graba de ella.
 */
object EsquiRepeticionLogica {

    const val JS_HAY_VIDEO = "typeof window.fitxoVideoEnVivo === 'function'"
    /**
     * Guarded, so it does nothing when the page has no video renderer.
     */
    const val JS_PARAR_VIDEO = "window.fitxoVideoParar && window.fitxoVideoParar();"

    /** Día listo para reproducir: estación, ruta, altitud y velocidad por punto y la hora de inicio. */
    data class Dia(
        val estacion: String,
        val estacionId: String?,
        val ruta: List<Pair<Double, Double>>,
        val rutaAT: List<Pair<Double?, Double?>>,
        val inicio: String?,
        /** Cifras del día para el resumen del vídeo. */
        val resumen: Resumen? = null,
    )

    /** Datos del día que entran en el resumen del vídeo. */
    data class Resumen(
        val km: Double,
        val desnivelM: Double?,
        val bajadas: Int,
        val velMaxKmh: Double?,
    )

    /** Construye el día desde la sesión. Null si no hay datos de esquí o ruta útil. */
    fun dia(sesion: JsonObject?): Dia? {
        val esqui = sesion?.o("esqui") ?: return null
        val crudos = esqui.a("ruta").map { par ->
            (par as? JsonArray)?.let {
                val a = it.mapNotNull { el -> (el as? JsonPrimitive)?.doubleOrNull }
                // Non-numeric elements are dropped before indexing, so the first two numbers in
                // the array are used. Pairs with fewer than two numbers, or with NaN or infinity,
                // are discarded.
                if (a.size >= 2 && a[0].isFinite() && a[1].isFinite()) a[0] to a[1] else null
            }
        }
        val ruta = crudos.filterNotNull()
        /**
         * Fewer than two usable points cannot form a route, so there is no day.
         */
        if (ruta.size < 2) return null
        /**
         * Every entry yields a pair, with null for a missing, non-numeric or non-finite value, so
         * the entries stay aligned with the kept route points.
         */
        val rutaAT = esqui.a("rutaAT").map { par ->
            val parArr = par as? JsonArray
            val altitud = (parArr?.getOrNull(0) as? JsonPrimitive)?.doubleOrNull?.takeIf { it.isFinite() }
            val velocidad = (parArr?.getOrNull(1) as? JsonPrimitive)?.doubleOrNull?.takeIf { it.isFinite() }
            altitud to velocidad
        }.filterIndexed { i, _ -> i >= crudos.size || crudos[i] != null }
        val estacion = esqui.o("estacion")
        return Dia(
            estacion = estacion?.s("nombre").orEmpty(),
            estacionId = estacion?.s("id"),
            ruta = ruta,
            rutaAT = rutaAT,
            inicio = esqui.s("inicio"),
            resumen = resumen(esqui, ruta),
        )
    }

    /** Cifras del resumen; si la sesión no trae los km, se miden sobre la ruta. */
    fun resumen(e: JsonObject, ruta: List<Pair<Double, Double>>): Resumen {
        // Zero or negative kmPistas counts as absent, and the distance is summed over the route
        // instead.
        val km = e.d("kmPistas")?.takeIf { it > 0 } ?: run {
            var d = 0.0
            ruta.zipWithNext().forEach { (a, b) -> d += metros(a, b) }
            d / 1000.0
        }
        val desnivel = e.d("bajadaM")?.takeIf { it > 0 }
            ?: e.objs("bajadas").sumOf { o -> o.d("desnivelM") ?: 0.0 }.takeIf { it > 0 }
        val bajadas = e.d("nBajadas")?.toInt()
            ?: e.objs("tramos").mapNotNull { it.d("bajada")?.toInt() }.toSet().size
        return Resumen(
            km = km,
            desnivelM = desnivel,
            bajadas = bajadas,
            velMaxKmh = e.d("velMaxKmh")?.takeIf { it > 0 },
        )
    }

    /** Distancia aproximada en metros entre dos puntos (lat, lon) cercanos. */
    fun metros(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val kmLat = 111_320.0
        // A degree of longitude shrinks with the cosine of latitude: at 60° it spans about 55,660
        // m. This flat approximation suits the short steps between route points.
        val kmLon = 111_320.0 * cos(a.first * (PI / 180.0))
        return hypot((b.first - a.first) * kmLat, (b.second - a.second) * kmLon)
    }

    /** Cifras mostradas por el renderizador de vídeo en vivo. */
    fun cifrasVideo(r: Resumen, millas: Boolean, en: Boolean): Pair<List<Pair<String, String>>, String?> {
        fun t(en: Boolean, s: String): String = EsquiPlano3DTextos.t(en, s)
        // There are 1.609344 km per mile. The feet figure below uses 3.28084 ft per metre.
        val km = (if (millas) r.km / 1.609344 else r.km)
        val cifras = mutableListOf(
            EsquiPlano3DFichaLogica.decimal(km, 1, en) to t(en, "%s en pistas").format(Locale.ROOT, if (millas) "mi" else "km"),
        )
        r.desnivelM?.takeIf { it > 0 }?.let {
            cifras += EsquiPlano3DFichaLogica.entero(if (millas) it * 3.28084 else it, en) to t(en, "%s de desnivel").format(Locale.ROOT, if (millas) "ft" else "m")
        }
        if (r.bajadas > 0) {
            // The singular is used only for exactly one descent.
            val pieBajadas = if (r.bajadas == 1) "bajada" else "bajadas"
            cifras += r.bajadas.toString() to t(en, pieBajadas)
        }
        val pie = r.velMaxKmh?.let {
            t(en, "%s %s de velocidad máxima").format(
                Locale.ROOT,
                EsquiPlano3DFichaLogica.entero(if (millas) it / 1.609344 else it, en),
                if (millas) "mph" else "km/h",
            )
        }
        return cifras to pie
    }

    /** Payload del renderizador de vídeo. */
    fun opcionesVideo(r: Resumen?, millas: Boolean, en: Boolean, logo: String?, marca: String?): JsonObject =
        buildJsonObject {
            r?.let {
                val (cifras, pie) = cifrasVideo(it, millas, en)
                put("resumen", buildJsonObject {
                    put("cifras", JsonArray(cifras.map { (valor, pieCifra) ->
                        JsonArray(listOf(JsonPrimitive(valor), JsonPrimitive(pieCifra)))
                    }))
                    // Without a top speed, the payload has no "pie" key.
                    pie?.let { put("pie", it) }
                })
            }
            logo?.let { put("logo", it) }
            marca?.let { put("marca", it) }
        }

    // El JSON se escapa ('<', U+2028, U+2029) para poder insertarlo tal cual en el JavaScript.
    fun jsVideo(opciones: JsonObject): String =
        "(function(){var fin=function(ok){try{window.webkit.messageHandlers.fitxoPlano.postMessage({tipo:'videoFin',ok:!!ok});}catch(e){}};try{window.fitxoVideoEnVivo(${opciones.toString().replace("<", "\\u003C").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")}).then(function(ok){fin(ok);},function(){fin(false);});}catch(e){fin(false);}})();"

    /** Nombre del archivo de vídeo, con la fecha de inicio del día o, si no la hay, la de hoy. */
    fun nombreVideo(inicio: String?): String {
        // Uses the leading yyyy-MM-dd of the start. Otherwise it uses today's date in the system
        // zone.
        val fecha = inicio?.takeIf { it.length >= 10 && it[4] == '-' && it[7] == '-' }?.take(10)
            ?: LocalDate.now().toString()
        return "FitXO-esqui-$fecha.mp4"
    }

    /**
     * Escala sin ampliar hasta caber en 1080×1920 y redondea cada lado hacia
     * abajo a un múltiplo de 16.
     */
    fun tamanoVideo(ancho: Int, alto: Int): Pair<Int, Int> {
        // Non-positive sizes give 0×0.
        if (ancho <= 0 || alto <= 0) return 0 to 0
        // The 1.0 cap means smaller frames keep their size and are never enlarged.
        val escala = minOf(1.0, minOf(1080.0 / ancho, 1920.0 / alto))
        // Example: 1440×2560 scales by 0.75 to 1080×1920, and rounding down to multiples of 16
        // gives 1072×1920. A side under 16 after scaling becomes 0.
        val codificadosAlto = ((alto * escala).toInt() / 16) * 16
        val codificadosAncho = ((ancho * escala).toInt() / 16) * 16
        return codificadosAncho to codificadosAlto
    }

    /** Llamada a `window.fitxoRepeticion` con las opciones y los puntos [lat, lon, altitud, velocidad]. */
    fun js(d: Dia, titulo: String, subtitulo: String, millas: Boolean, textos: Map<String, String>): String {
        val puntos = StringBuilder()
        d.ruta.forEachIndexed { i, p ->
            if (!p.first.isFinite() || !p.second.isFinite()) return@forEachIndexed
            // A shorter rutaAT leaves altitude and speed as the JavaScript literal null.
            val alt = d.rutaAT.getOrNull(i)
            // Locale.ROOT keeps a dot as the decimal separator, so the value is a valid JavaScript
            // number.
            val a = alt?.first?.takeIf { it.isFinite() }?.let { "%.1f".format(Locale.ROOT, it) }
                ?: "null"
            val v = alt?.second?.takeIf { it.isFinite() }?.let { "%.1f".format(Locale.ROOT, it) }
                ?: "null"
            if (puntos.isNotEmpty()) puntos.append(',')
            puntos.append('[')
                .append(EsquiPlano3DLogica.numero(p.first))
                .append(',')
                .append(EsquiPlano3DLogica.numero(p.second))
                .append(',')
                .append(a)
                .append(',')
                .append(v)
                .append(']')
        }
        // Sin la llave final, para añadir los puntos ya serializados.
        val limpio = buildJsonObject {
            put("titulo", titulo)
            put("subtitulo", subtitulo)
            put("millas", millas)
            put("textos", buildJsonObject {
                textos.forEach { (clave, valor) -> put(clave, valor) }
            })
        }.toString().replace("<", "\\u003C").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029").dropLast(1)
        return "window.fitxoRepeticion && window.fitxoRepeticion(" + limpio +
            ",\"puntos\":[" + puntos + "]})"
    }

    /** Textos ya localizados que necesita el HTML. */
    fun textos(en: Boolean): Map<String, String> = mapOf(
        "velocidad" to EsquiPlano3DTextos.t(en, "Velocidad"),
        "altitud" to EsquiPlano3DTextos.t(en, "Altitud"),
        "distancia" to EsquiPlano3DTextos.t(en, "Distancia"),
        "repetir" to EsquiPlano3DTextos.t(en, "Repetir"),
        "idioma" to if (en) "en" else "es",
    )

    /** Fecha del día desde el instante de inicio, en la zona indicada. */
    fun fecha(inicio: String?, en: Boolean, zona: ZoneId = ZoneId.systemDefault()): String? {
        val instante = inicio?.let {
            // A timestamp without an offset fails both parsers and yields null.
            runCatching { OffsetDateTime.parse(it) }.getOrNull()
                ?: runCatching { Instant.parse(it).atOffset(ZoneOffset.UTC) }.getOrNull()
        } ?: return null
        val locale = if (en) Locale.UK else Locale.forLanguageTag("es-ES")
        val patron = if (en) "EEEE, d MMMM" else "EEEE, d 'de' MMMM"
        val texto = instante.atZoneSameInstant(zona).format(DateTimeFormatter.ofPattern(patron, locale))
        // Capitalises the first letter, since Spanish weekday names come out lowercase.
        return texto.take(1).uppercase(locale) + texto.drop(1)
    }

    /** Ruta al reproductor, con el id de sesión codificado para URL. */
    fun ruta(sesion: String): String =
        "/entrenar/esqui/repeticion?sesion=${URLEncoder.encode(sesion, "UTF-8")}"
}
