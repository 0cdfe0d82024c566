package com.belradex.fitxo

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Lógica pura de la guía en 3D (sin `Context`): origen y query de la página, rutas de la app,
 * mensajes del puente JS, fichas y los scripts que se inyectan en la WebView.
 */
object EsquiPlano3DLogica {
    /** Página en línea que sirve la guía en 3D. */
    val BASE: String get() = BuildConfig.SERVIDOR.trimEnd('/') + "/fitxo/plano3d/"
    const val CLAVE_FONDO = "fitxo.plano.fondo"
    const val CONSULTA = "?app=1&fichas=app"
    const val HOST_LOCAL = "appassets.androidplatform.net"
    const val INTERFAZ = "fitxoAndroid"
    const val JS_SOLTAR = "window.fitxoSoltar && window.fitxoSoltar();"
    const val RUTA = "/entrenar/esqui/plano3d"

    /** Estaciones que tienen su guía 3D instalable. */
    val estaciones = setOf("sierra-nevada")

    fun tienePlano3D(estacion: String?): Boolean = estacion != null && estacion in estaciones

    /** Origen local desde el que se sirve la copia instalada de la estación. */
    fun baseLocal(estacion: String) = "https://$HOST_LOCAL/plano3d/$estacion/"

    /**
     * URL a cargar. Con la guía instalada usa el origen local; sin instalar, la guía en línea.
     * `marca` pide enfocar una ubicación puntual.
     */
    fun url(estacion: String, bajado: Boolean, vivo: Boolean = false, marca: MarcaUrl? = null): String {
        val base = if (bajado && tienePlano3D(estacion)) baseLocal(estacion) else BASE
        val q = StringBuilder(CONSULTA)
        if (vivo) q.append("&vivo=1")
        if (marca != null && marca.lat.isFinite() && marca.lon.isFinite()) {
            q.append("&marca=").append(numero(marca.lat)).append(',').append(numero(marca.lon))
            q.append("&nombre=").append(java.net.URLEncoder.encode(marca.nombre.take(120), "UTF-8"))
            val t = marca.tipo?.takeIf { it.isNotBlank() }
            if (t != null) q.append("&tipo=").append(java.net.URLEncoder.encode(t, "UTF-8"))
        }
        return base + q
    }

    /** `true` si [ruta] es la guía en 3D, con o sin query. */
    fun esRuta(ruta: String): Boolean = ruta == RUTA || ruta.startsWith("$RUTA?")

    /** Construye la ruta de la guía encodeando cada valor de la query. */
    fun ruta(
        estacion: String = "sierra-nevada",
        elegir: Pair<String, String>? = null,
        marca: MarcaUrl? = null,
        marcas: String? = null,
        pueblo: Boolean = false,
    ): String {
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        val q = mutableListOf("estacion=${enc(estacion)}")
        if (elegir != null) q += "elegir=${enc("${elegir.first}:${elegir.second}")}"
        if (marca != null) {
            q += "marca=${numero(marca.lat)},${numero(marca.lon)}"
            q += "nombre=${enc(marca.nombre)}"
            val t = marca.tipo
            if (t != null) q += "tipo=${enc(t)}"
        }
        if (marcas != null) q += "marcas=${enc(marcas)}"
        if (pueblo) q += "pueblo=1"
        return "$RUTA?" + q.joinToString("&")
    }

    /** Lee la ruta del plano y devuelve lo pedido, ya decodificado. */
    fun pedido(ruta: String): Pedido {
        val q = parametros(ruta)
        val marca = q["marca"]?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }
            ?.takeIf { it.size == 2 && it.all(Double::isFinite) }
            ?.let { MarcaUrl(it[0], it[1], q["nombre"].orEmpty(), q["tipo"]?.ifEmpty { null }) }
        return Pedido(
            estacion = q["estacion"]?.ifEmpty { null } ?: "sierra-nevada",
            elegir = elegidoDeRuta(q["elegir"]),
            marca = marca,
            marcas = q["marcas"]?.ifEmpty { null },
            pueblo = q["pueblo"] == "1",
        )
    }

    /** Query de [ruta] con los valores decodificados; si no se pueden decodificar, quedan tal cual. */
    fun parametros(ruta: String): Map<String, String> {
        val query = ruta.substringAfter('?', "")
        return query.split('&').filter { '=' in it }.associate { p ->
            val k = p.substringBefore('=')
            val v = runCatching { URLDecoder.decode(p.substringAfter('='), "UTF-8") }
                .getOrDefault(p.substringAfter('='))
            k to v
        }
    }

    /** ¿Esta URL del WebView es de la guía? */
    fun esDelPlano(url: String?): Boolean {
        if (url == null) return false
        if (url.startsWith(BASE)) return true
        val uri = runCatching { java.net.URI(url) }.getOrNull() ?: return false
        return uri.scheme == "https" && uri.host == HOST_LOCAL && uri.rawPath.orEmpty().startsWith("/plano3d/")
    }

    /** Decodifica el JSON que envía la guía por el puente; null si no es un mensaje conocido. */
    fun mensaje(json: String): Mensaje? {
        val o = runCatching { Red.json.parseToJsonElement(json).jsonObject }.getOrNull() ?: return null
        return when (texto(o["tipo"])) {
            "elegido" -> {
                val que = texto(o["que"])?.ifEmpty { null } ?: return null
                val id = texto(o["id"])?.ifEmpty { null } ?: return null
                val oculto = (o["oculto"] as? JsonPrimitive)?.booleanOrNull ?: false
                Mensaje.Elegido(que, id, texto(o["nombre"]), texto(o["pista"])?.ifEmpty { null }, oculto)
            }
            "repeticionFin" -> Mensaje.RepeticionFin
            "nada" -> Mensaje.Nada
            "listo" -> Mensaje.Listo
            "videoFin" -> Mensaje.VideoFin((o["ok"] as? JsonPrimitive)?.booleanOrNull ?: false)
            "descargar" -> Mensaje.Descargar
            else -> null
        }
    }

    /** Texto de un primitivo JSON; los números enteros salen sin decimales. */
    private fun texto(e: JsonElement?): String? {
        val p = e as? JsonPrimitive ?: return null
        if (p is JsonNull) return null
        if (p.isString) return p.content
        val d = p.content.toDoubleOrNull() ?: return p.content
        return if (d == floor(d) && !d.isInfinite() && abs(d) < 1E15) d.toLong().toString() else p.content
    }

    /** Ficha a mostrar para un elemento elegido en la guía, o null si no existe en la estación. */
    fun ficha(
        m: Mensaje,
        f: EsquiPlano3DEstacion?,
        marcas: List<EsquiPlano3DMarca> = emptyList(),
    ): Ficha? {
        val elegido = m as? Mensaje.Elegido ?: return null
        if (f == null) return null
        val id = elegido.id
        return when (elegido.que) {
            "aparcamiento" -> if (f.aparcamiento(id) != null) Ficha.Aparcamiento(id) else null
            "marca" -> fichaMarca(id, f, marcas)
            "pista" -> if (f.pista(id) != null) Ficha.Pista(id) else null
            "sitio" -> {
                val sitio = f.sitio(id) ?: return null
                val hotel = sitio.hotel?.let { fichaHotel(f, "hotel-$it") }
                if (hotel != null) Ficha.Hotel(hotel.first, hotel.second) else Ficha.Sitio(id)
            }
            "recorrido" -> if (f.recorrido(id) != null) {
                Ficha.Recorrido(id, elegido.pista?.takeIf { f.pista(it) != null })
            } else {
                null
            }
            "remonte" -> if (f.remonte(id) != null) Ficha.Remonte(id) else null
            "servicio" -> {
                fichaRestaurante(f, id)?.let { return Ficha.Restaurante(it.first, it.second) }
                fichaHotel(f, id)?.let { return Ficha.Hotel(it.first, it.second) }
                fichaEscuela(f, id)?.let { return Ficha.Escuela(it.first, it.second) }
                fichaAlquiler(f, id)?.let { return Ficha.Tienda(it.first, it.second) }
                if (f.servicio(id) != null) Ficha.Servicio(id) else null
            }
            else -> null
        }
    }

    /** Ficha de una marca: restaurante/hotel/tienda/escuela por su prefijo, o una marca viva. */
    fun fichaMarca(id: String, f: EsquiPlano3DEstacion, marcas: List<EsquiPlano3DMarca>): Ficha? {
        val restaurantes = f.restaurantes ?: ""
        if (restaurantes.isNotEmpty()) {
            if (id.startsWith("restaurante-") && id.length > 12) return Ficha.Restaurante(restaurantes, id.drop(12))
            if (id.startsWith("hotel-") && id.length > 6) return Ficha.Hotel(restaurantes, id.drop(6))
            if (id.startsWith("tienda-") && id.length > 7) return Ficha.Tienda(restaurantes, id.drop(7))
            if (id.startsWith("escuela-")) {
                val colegio = id.drop(8).substringBefore('~')
                if (colegio.isNotEmpty()) return Ficha.Escuela(restaurantes, colegio)
            }
        }
        return if (marcas.any { it.id == id }) Ficha.Marca(id) else null
    }

    fun fichaRestaurante(f: EsquiPlano3DEstacion, servicio: String?): Pair<String, String>? {
        val restaurantes = f.restaurantes?.ifEmpty { null } ?: return null
        if (servicio == null) return null
        val s = f.servicio(servicio)
        if (s != null) return s.restaurante?.ifEmpty { null }?.let { restaurantes to it }
        return if (servicio.startsWith("restaurante-")) restaurantes to servicio.drop(12) else null
    }

    fun fichaHotel(f: EsquiPlano3DEstacion, marca: String?): Pair<String, String>? {
        val restaurantes = f.restaurantes?.ifEmpty { null } ?: return null
        if (marca == null) return null
        return if (marca.startsWith("hotel-") && marca.length > 6) restaurantes to marca.drop(6) else null
    }

    fun fichaEscuela(f: EsquiPlano3DEstacion, servicio: String?): Pair<String, String>? {
        val restaurantes = f.restaurantes?.ifEmpty { null } ?: return null
        if (servicio == null) return null
        val s = f.servicio(servicio)
        if (s != null) return s.escuela?.ifEmpty { null }?.let { restaurantes to it }
        if (!servicio.startsWith("escuela-")) return null
        val colegio = servicio.drop(8).substringBefore('~')
        return if (colegio.isNotEmpty()) restaurantes to colegio else null
    }

    fun fichaAlquiler(f: EsquiPlano3DEstacion, servicio: String?): Pair<String, String>? {
        val restaurantes = f.restaurantes?.ifEmpty { null } ?: return null
        if (servicio == null) return null
        val s = f.servicio(servicio)
        if (s != null) return s.alquiler?.ifEmpty { null }?.let { restaurantes to it }
        if (!servicio.startsWith("tienda-")) return null
        val tienda = servicio.drop(7)
        return if (tienda.isNotEmpty()) restaurantes to tienda else null
    }

    /** "remonte:12" → ("remonte","12") si el prefijo es un tipo conocido; null si viene vacío o roto. */
    fun elegidoDeRuta(v: String?): Pair<String, String>? {
        val s = v?.trim() ?: ""
        val tipo = s.substringBefore(':', "")
        val id = s.substringAfter(':', "")
        return if (tipo in setOf("pista", "remonte", "recorrido", "servicio", "sitio", "aparcamiento") && id.isNotEmpty()) {
            tipo to id
        } else {
            null
        }
    }

    /** Literal de cadena JS para inyectar en un script, con los caracteres peligrosos escapados. */
    fun cadenaJS(s: String): String {
        val sb = StringBuilder("\"")
        var i = 0
        while (i < s.length) {
            val c = s.codePointAt(i)
            when (c) {
                0x0A -> sb.append("\\n")
                0x0D -> sb.append("\\r")
                0x22 -> sb.append("\\\"")
                0x3C -> sb.append("\\u003C")
                0x5C -> sb.append("\\\\")
                0x2028 -> sb.append("\\u2028")
                0x2029 -> sb.append("\\u2029")
                else -> if (c < 32) sb.append(String.format(Locale.ROOT, "\\u%04x", c)) else sb.appendCodePoint(c)
            }
            i += Character.charCount(c)
        }
        return sb.append('"').toString()
    }

    /** Script que dispara `window.fitxoElegir(tipo, id, encuadrar)` en la guía ya cargada. */
    fun jsElegir(tipo: String, id: String, encuadrar: Boolean): String =
        "window.fitxoElegir && window.fitxoElegir(" + cadenaJS(tipo) + ", " + cadenaJS(id) + ", " +
            (if (encuadrar) "true" else "false") + ");"

    /** Script que dispara `window.fitxoVerRecorrido(id, ver)`. */
    fun jsVerRecorrido(id: String, ver: Boolean): String =
        "window.fitxoVerRecorrido && window.fitxoVerRecorrido(" + cadenaJS(id) + ", " +
            (if (ver) "true" else "false") + ");"

    /**
     * Script que actualiza el estado de descarga en la guía (`window.fitxoDescarga`): con
     * `hechos`/`total` manda el porcentaje; sin ellos, si está bajado o no.
     */
    fun jsDescarga(bajado: Boolean, hechos: Long?, total: Long?): String {
        if (hechos != null && total != null) {
            val pc = if (total > 0L) Math.round(hechos.toDouble() / total * 100).toInt().coerceIn(0, 100) else 0
            return "window.fitxoDescarga&&window.fitxoDescarga({estado:'bajando',pc:$pc})"
        }
        return "window.fitxoDescarga&&window.fitxoDescarga({estado:'" + (if (bajado) "bajado" else "nada") + "'})"
    }

    /**
     * Script que sube los puntos vivos a la guía (`window.fitxoMarcas`). El array de puntos y el
     * objeto de opciones se serializan como JSON, no se interpolan a mano.
     */
    fun jsMarcas(marcas: List<EsquiPlano3DMarca>, enfoque: Boolean, encuadre: List<Double>?, pueblo: Boolean): String {
        val puntos = buildJsonArray {
            for (m in marcas) {
                if (!m.lat.isFinite() || !m.lon.isFinite()) continue
                add(buildJsonObject {
                    put("id", m.id)
                    put("lat", m.lat)
                    put("lon", m.lon)
                    put("sf", m.sf)
                    put("hex", m.hex)
                    put("texto", m.texto)
                    m.nombre?.let { put("nombre", it) }
                    m.detalle?.ifEmpty { null }?.let { put("detalle", it) }
                })
            }
        }
        val opciones = buildJsonObject {
            put("enfoque", enfoque)
            put("pueblo", pueblo)
            if (encuadre != null && encuadre.size == 4 && encuadre.all { it.isFinite() }) {
                put("encuadre", JsonArray(encuadre.map { JsonPrimitive(it) }))
            }
        }
        return "window.fitxoMarcas && window.fitxoMarcas(" + seguro(puntos.toString()) + ", " +
            seguro(opciones.toString()) + ");"
    }

    /** JSON blindado para meterlo dentro de un script. */
    private fun seguro(json: String): String =
        json.replace("<", "\\u003C").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")

    /** Script que actualiza la ruta y el seguimiento en la guía (`window.fitxoRutaApp`). */
    fun jsRutaApp(puntos: List<Pair<Double, Double>>, seguir: Boolean, abajo: Double = 0.0): String {
        val validos = puntos.filter { it.first.isFinite() && it.second.isFinite() }
        return "window.fitxoRutaApp && window.fitxoRutaApp([" +
            validos.joinToString(",") { "[" + numero(it.first) + "," + numero(it.second) + "]" } +
            "], " + (if (seguir) "true" else "false") +
            (if (abajo > 0.0 && abajo.isFinite()) ", " + numero(abajo.coerceAtMost(0.4)) else "") + ")"
    }

    fun numero(x: Double): String {
        val s = String.format(Locale.ROOT, "%.6f", x)
        return if ('.' in s) s.trimEnd('0').trimEnd('.') else s
    }

    /** Script que se inyecta al cargar la guía: puente de mensajes, fondo por defecto y estilos. */
    fun jsArranque(conCerrar: Boolean, fondoRealista: Boolean = true): String {
        val sb = StringBuilder("(function(){var w=window;try{w.webkit=w.webkit||{};w.webkit.messageHandlers=w.webkit.messageHandlers||{};if(!w.webkit.messageHandlers.fitxoPlano){w.webkit.messageHandlers.fitxoPlano={postMessage:function(m){try{if(w.fitxoAndroid)w.fitxoAndroid.mensaje(JSON.stringify(m));}catch(e){}}};}}catch(e){}")
        if (fondoRealista) {
            sb.append("try{if(w.localStorage&&w.localStorage.getItem('fitxo.plano.fondo')===null)w.localStorage.setItem('fitxo.plano.fondo','\"realista\"');}catch(e){}")
        }
        if (conCerrar) {
            sb.append("var css=function(){if(document.getElementById('fitxo-css-app'))return;var s=document.createElement('style');s.id='fitxo-css-app';s.textContent='.arriba{top:calc(env(safe-area-inset-top) + 8px) !important;left:62px !important}';(document.head||document.documentElement).appendChild(s);};if(document.head)css();else document.addEventListener('DOMContentLoaded',css);")
        }
        return sb.append("})();").toString()
    }

    /** Mete [arranque] en un `<script>` justo tras `<head>`, o al principio si no lo hay. */
    fun conArranque(html: String, arranque: String): String {
        val i = html.indexOf("<head>", ignoreCase = true)
        if (i < 0) return "<script>$arranque</script>$html"
        val corte = i + 6
        return html.substring(0, corte) + "<script>" + arranque + "</script>" + html.substring(corte)
    }

    /** Ruta relativa del fichero instalado que pide [url], o null si no es del origen local. */
    fun rutaLocal(url: String, estacion: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase(Locale.ROOT) != "https") return null
        if (uri.host?.lowercase(Locale.ROOT) != HOST_LOCAL) return null
        val prefijo = "/plano3d/" + estacion + "/"
        val rawPath = uri.rawPath ?: return null
        if (rawPath == "/plano3d/" + estacion) return "index.html"
        if (!rawPath.startsWith(prefijo)) return null
        var resto = rawPath.removePrefix(prefijo)
        if (resto.isEmpty()) return "index.html"
        if (resto.endsWith("/")) resto += "index.html"
        // Nada que pueda salirse de la carpeta de la estación.
        if (".." in resto || "//" in resto || '%' in resto || resto.startsWith("/")) return null
        return resto
    }

    /** Tipo MIME por la cabecera del fichero y, si no se reconoce, por su extensión. */
    fun tipo(ruta: String, cabeza: ByteArray): String {
        fun b(i: Int) = cabeza[i].toInt() and 0xff

        if (cabeza.size >= 8 && b(0) == 137 && b(1) == 80 && b(2) == 78 && b(3) == 71) return "image/png"
        if (cabeza.size >= 3 && b(0) == 255 && b(1) == 216 && b(2) == 255) return "image/jpeg"
        if (cabeza.size >= 12 && b(0) == 82 && b(1) == 73 && b(2) == 70 && b(3) == 70 &&
            b(8) == 87 && b(9) == 69 && b(10) == 66 && b(11) == 80
        ) {
            return "image/webp"
        }
        return when (ruta.substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "js" -> "application/javascript"
            "css" -> "text/css"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "html" -> "text/html"
            "json" -> "application/json"
            "webp" -> "image/webp"
            "woff2" -> "font/woff2"
            else -> "application/octet-stream"
        }
    }

    /** Codificación de texto para el tipo MIME, o null si es binario. */
    fun codificacion(tipo: String): String? =
        if (tipo.startsWith("text/") || tipo == "application/javascript" || tipo == "application/json") "utf-8" else null

    interface Ficha {

        /** Clave por la que se reconoce que "sigue siendo este elemento". */
        val clave: String

        /** Ficha alta (hotel/escuela/restaurante/tienda). */
        val grande: Boolean get() = false

        data class Aparcamiento(val id: String) : Ficha {

            override val clave: String

                get() = "aparcamiento:" + id
        }

        data class Escuela(val estacion: String, val id: String) : Ficha {

            override val clave: String

                get() = "escuela:" + estacion + "/" + id

            override val grande: Boolean get() = true
        }

        data class Hotel(val estacion: String, val id: String) : Ficha {

            override val clave: String

                get() = "hotel:$estacion/$id"

            override val grande: Boolean get() = true
        }

        data class Marca(val id: String) : Ficha {

            override val clave: String

                get() = "marca:" + id
        }

        data class Pista(val id: String) : Ficha {

            override val clave: String

                get() = "pista:" + id
        }

        /** Un recorrido; [pista] ya resuelto (id de una pista real) o null. */
        data class Recorrido(val id: String, val pista: String? = null) : Ficha {

            override val clave: String

                get() = "recorrido:" + id + (pista?.let { "|$it" } ?: "")
        }

        data class Remonte(val id: String) : Ficha {

            override val clave: String

                get() = "remonte:" + id
        }

        data class Restaurante(val estacion: String, val id: String) : Ficha {

            override val clave: String

                get() = "rest:$estacion/$id"

            override val grande: Boolean get() = true
        }

        data class Servicio(val id: String) : Ficha {

            override val clave: String

                get() = "servicio:" + id
        }

        data class Sitio(val id: String) : Ficha {

            override val clave: String

                get() = "sitio:" + id
        }

        data class Tienda(val estacion: String, val id: String) : Ficha {

            override val clave: String

                get() = "tienda:$estacion/$id"

            override val grande: Boolean get() = true
        }
    }

    /** Coordenada suelta + nombre (+ tipo) a enfocar. */
    data class MarcaUrl(val lat: Double, val lon: Double, val nombre: String, val tipo: String? = null)

    /** Mensaje que emite la guía por el puente JS. */
    sealed interface Mensaje {
        data class Elegido(
            val que: String,
            val id: String,
            val nombre: String? = null,
            val pista: String? = null,
            val oculto: Boolean = false
        ) : Mensaje

        data object RepeticionFin : Mensaje

        data object Descargar : Mensaje

        data object Nada : Mensaje

        data object Listo : Mensaje

        data class VideoFin(val ok: Boolean) : Mensaje
    }

    /** Lo que la ruta de la guía pide al entrar. */
    data class Pedido(
        val estacion: String,
        val elegir: Pair<String, String>?,
        val marca: MarcaUrl?,
        val marcas: String?,
        val pueblo: Boolean,
    )
}
