package com.belradex.fitxo

import java.net.URLDecoder
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

// Lectura de campos de un objeto JSON que devuelve nulo si faltan o no son del tipo esperado.

internal fun JsonObject.esquiDirBool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.booleanOrNull

/**
 * Quoted numbers are refused, so "3" gives null. A non-integer such as 3.5 also gives null.
 */
internal fun JsonObject.esquiDirInt(k: String): Int? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.intOrNull

internal fun JsonObject.esquiDirTexto(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull && it.isString }?.content

internal fun JsonObject.esquiDirTextos(k: String): List<String>? =
    (this[k] as? JsonArray)?.let { arr ->
        arr.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: return null }
    }

internal fun JsonObject.esquiDirNumeros(k: String): List<Double>? =
    (this[k] as? JsonArray)?.let { arr ->
        arr.map { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.doubleOrNull ?: return null }
    }

// Las mismas lecturas llamadas como esquiDirTexto(obj, "k").
@JvmName("esquiDirBoolDe") internal fun esquiDirBool(o: JsonObject, k: String): Boolean? = o.esquiDirBool(k)
@JvmName("esquiDirIntDe") internal fun esquiDirInt(o: JsonObject, k: String): Int? = o.esquiDirInt(k)
@JvmName("esquiDirTextoDe") internal fun esquiDirTexto(o: JsonObject, k: String): String? = o.esquiDirTexto(k)
@JvmName("esquiDirTextosDe") internal fun esquiDirTextos(o: JsonObject, k: String): List<String>? = o.esquiDirTextos(k)
@JvmName("esquiDirNumerosDe") internal fun esquiDirNumeros(o: JsonObject, k: String): List<Double>? = o.esquiDirNumeros(k)
object EsquiDirectorioLogica {

    const val ESTACION = "sierra-nevada"

    /** Codifica en %XX cada byte UTF-8 salvo letras, cifras y - . _ ~. */
    fun codificar(s: String): String {
        val sb = StringBuilder()
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // The mask turns the signed byte into 0..255. Every byte from 0x80 up falls outside
            // the kept ranges, so "é" becomes "%C3%A9" and a space becomes "%20".
            val i = b.toInt() and 0xff
            val c = i.toChar()
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '-' || c == '.' || c == '_' || c == '~') {
                sb.append(c)
            } else {
                sb.append('%').append(String.format(Locale.US, "%02X", i))
            }
        }
        return sb.toString()
    }

    /** Descodifica %XX dejando los «+» tal cual; si falla devuelve [s] sin tocar. */
    fun descodificar(s: String): String =
        runCatching { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") }.getOrDefault(s)

    /** Sustituye "%@", "%ld", "%lld", "%d", "%li", "%lu" y "%s" (también con posición
     *  "%N$") por los valores, y "%%" por "%". */
    fun formato(plantilla: String, vararg valores: Any?): String {
        val salida = StringBuilder()
        var i = 0
        var auto = 0
        while (i < plantilla.length) {
            val c = plantilla[i]
            if (c != '%' || i + 1 >= plantilla.length) {
                salida.append(c)
                i++
                continue
            }
            if (plantilla[i + 1] == '%') {
                salida.append('%')
                i += 2
                continue
            }
            var j = i + 1
            var indice = auto
            val pos = Regex("^(\\d+)\\$").find(plantilla.substring(j))
            if (pos != null) {
                // Positions are 1-based, so "%2$" takes valores[1]. "%0$" gives -1, and getOrNull
                // turns that into "".
                indice = pos.groupValues[1].toInt() - 1
                j += pos.value.length
            }
            // "ld" is tried before "lld", but it cannot match "lld", so "%lld" still uses up all
            // three letters.
            val esp = Regex("^(@|ld|lld|d|li|lu|s)").find(plantilla.substring(j))
            // An unknown specifier leaves the '%' as text, and scanning resumes at the next
            // character.
            if (esp == null) {
                salida.append(c)
                i++
                continue
            }
            // A missing or null value prints as "", not "null".
            salida.append(valores.getOrNull(indice)?.toString() ?: "")
            // Solo los huecos sin posición avanzan el orden automático
            if (pos == null) auto++
            i = j + esp.value.length
        }
        return salida.toString()
    }

    /** Quita las tildes y pasa a minúsculas para buscar. */
    fun sinTildes(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase()

    /** true si todas las palabras de [q] salen en los campos unidos. */
    fun casaTexto(campos: List<String>, q: String): Boolean {
        val palabras = sinTildes(q).split(" ").filter { it.isNotEmpty() }
        if (palabras.isEmpty()) return true
        val hay = sinTildes(campos.joinToString(" "))
        // This is a substring match, so "esqui" finds "Esquí" and also any longer word containing
        // it.
        return palabras.all { hay.contains(it) }
    }

    /** Cambia el guion entre dos cifras por una raya corta (–). */
    fun rayaEntreCifras(s: String): String {
        val sb = StringBuilder(s.length)
        for (i in s.indices) {
            var c = s[i]
            // The test reads the original string, so "1-2-3" becomes "1–2–3".
            if (c == '-' && i > 0 && i + 1 < s.length &&
                s[i - 1].isDigit() && s[i + 1].isDigit()) c = '\u2013'
            sb.append(c)
        }
        return sb.toString()
    }

    /** Separador de miles punto, "4360" -> "4.360". */
    fun miles(n: Int): String {
        // -1234567 gives "-1.234.567". The loop stops before index 0, so no leading dot appears.
        val cuantos = StringBuilder(kotlin.math.abs(n).toString())
        var i = cuantos.length - 3
        while (i > 0) {
            cuantos.insert(i, ".")
            i -= 3
        }
        return (if (n < 0) "-" else "") + cuantos
    }

    fun alternar(s: Set<String>, id: String): Set<String> =
        if (id in s) s - id else s + id

    // «todos» vacía la selección.
    fun alternarConTodos(s: Set<String>, id: String): Set<String> =
        if (id == "todos") emptySet() else alternar(s, id)

    fun elegirUno(actual: String?, id: String): String? =
        if (id == "todos" || id == actual) null else id

    fun elegidos(a: String?, b: String?): Set<String> =
        setOfNotNull(a, b)

    /** Cambiar voto ajusta contadores; repetir el mismo lo quita (voto 0). */
    fun votar(arriba: Int, abajo: Int, voto: Int, pedido: Int): Triple<Int, Int, Int> {
        var u = arriba
        var d = abajo
        var nv = pedido
        // Repeating the current vote clears it. Any previous vote is taken off before the new one
        // is added: arriba=5, voto=1, pedido=-1 gives (4, abajo+1, -1).
        if (voto == pedido) nv = 0
        if (voto == 1) u = maxOf(0, u - 1)
        if (voto == -1) d = maxOf(0, d - 1)
        if (nv == 1) u += 1
        if (nv == -1) d += 1
        return Triple(u, d, nv)
    }

    /** «NN % lo recomiendan · M votos», o null si hay menos de [minimo] votos o ninguno. */
    fun notaFitXO(arriba: Int, abajo: Int, minimo: Int = 10, t: (String) -> String = { it }): String? {
        val u = maxOf(0, arriba)
        val total = u + maxOf(0, abajo)
        // The total <= 0 check stops a division by zero when minimo is 0 or negative.
        if (total < minimo || total <= 0) return null
        // Rounds 100·u/total half up in integers: u=2, total=3 gives 403/6 = 67; u=1, total=8
        // gives 208/16 = 13.
        val pct = (u * 200 + total) / (total * 2)
        return formato(t("%ld %% lo recomiendan · %@ votos"), pct, miles(total))
    }

    /** Enlace tel: si el número tiene al menos 9 cifras. */
    fun llamar(telefono: String?): String? {
        val raw = telefono ?: return null
        val limpio = raw.filter { it.isDigit() || it == '+' }
        // Only digits count toward the 9, but '+' is kept in the link.
        if (limpio.count { it.isDigit() } < 9) return null
        return "tel:$limpio"
    }

    /** Solo URLs http(s) con host. */
    fun web(s: String?): String? {
        val recortado = s?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val uri = runCatching { java.net.URI(recortado) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() !in setOf("https", "http")) return null
        val host = uri.host
        // A URI that parses but has no host, such as "http:foo", is rejected.
        if (host.isNullOrEmpty()) return null
        return recortado
    }

    /** Host de la web en minúsculas y sin «www.». */
    fun dominio(s: String?): String? {
        val web = web(s) ?: return null
        val host = runCatching { java.net.URI(web).host }.getOrNull() ?: return null
        val nombre = host.lowercase().let { if (it.startsWith("www.")) it.removePrefix("www.") else it }
        return nombre.ifEmpty { null }
    }

    /** Enlace mailto: si lleva «@» y ningún espacio. */
    fun correo(s: String?): String? {
        val limpio = s?.trim() ?: return null
        if (!limpio.contains("@") || limpio.contains(" ")) return null
        return "mailto:$limpio"
    }

    fun enPradollano(p: List<Double>?): Boolean =
        p != null && p.size == 2 && enPradollano(p[0], p[1])

    /** Caja [minLat, minLon, maxLat, maxLon] de los puntos válidos, con margen [aire]. */
    fun caja(puntos: List<List<Double>>, aire: Double): List<Double>? {
        // Points without exactly two coordinates are ignored. Returns null when none remain.
        val validos = puntos.filter { it.size == 2 }
        val primero = validos.firstOrNull() ?: return null
        var x = primero[0]
        var X = primero[0]
        var xx = primero[1]
        var XX = primero[1]
        for (p in validos) {
            x = min(x, p[0]); X = max(X, p[0])
            xx = min(xx, p[1]); XX = max(XX, p[1])
        }
        return listOf(x - aire, xx - aire, X + aire, XX + aire)
    }

    /** Más margen cuando solo hay un punto válido. */
    fun cajaDirectorio(puntos: List<List<Double>>): List<Double>? {
        val n = puntos.count { it.size == 2 }
        // With a single point the box would have zero size, so it gets a wider margin in degrees.
        return caja(puntos, if (n == 1) 0.0012 else 0.0008)
    }

    fun urlGoogle(lat: Double, lon: Double, aPie: Boolean): String {
        // Locale.US forces '.' as the decimal mark. A comma locale would break the "lat,lon" pair.
        val c = String.format(Locale.US, "%.6f,%.6f", lat, lon)
        return "https://www.google.com/maps/dir/?api=1&destination=$c&travelmode=" +
            if (aPie) "walking" else "driving"
    }

    fun urlMejorar(tipo: String, estacion: String, id: String, servidor: String = BuildConfig.SERVIDOR): String =
        servidor.trimEnd('/') + "/mejorar/" +
            listOf(estacion, tipo, id).joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

    fun urlWaze(lat: Double, lon: Double): String {
        val c = String.format(Locale.US, "%.6f,%.6f", lat, lon)
        return "https://waze.com/ul?ll=$c&navigate=yes"
    }

    /** Foto propia primero, luego galería y extra sin repetir URL, hasta [maximo]. */
    fun fotosCarrusel(propia: String?, galeria: List<EsquiDirectorioFoto>?, extra: List<EsquiDirectorioFoto> = emptyList(), maximo: Int = 5): List<EsquiDirectorioFoto> {
        val fotos = mutableListOf<EsquiDirectorioFoto>()
        if (!propia.isNullOrEmpty()) fotos.add(EsquiDirectorioFoto(propia))
        // Duplicates are judged by URL against everything kept so far, including propia. The cut
        // to maximo happens after deduplication.
        for (f in (galeria.orEmpty()) + extra)
            if (f.url.isNotEmpty() && fotos.none { it.url == f.url }) fotos.add(f)
        return fotos.take(maximo)
    }

    /** Texto recortado, o null si queda vacío. */
    fun ruta(s: String?): String? {
        val limpio = s?.trim()
        return if (limpio.isNullOrEmpty()) null else limpio
    }

    /** Texto e icono del aviso al marcar o desmarcar. */
    fun avisoMarca(que: String, marcado: Boolean): EsquiDirectorioAviso =
        when (que) {
            "heEstado" -> EsquiDirectorioAviso(if (marcado) "He estado" else "Quitado de He estado", "checkmark.circle.fill", marcado)
            "arriba" -> EsquiDirectorioAviso(if (marcado) "Me gusta" else "Quitado Me gusta", "hand.thumbsup.fill", marcado)
            "quieroIr" -> EsquiDirectorioAviso(if (marcado) "Quiero ir" else "Quitado de Quiero ir", "bookmark.fill", marcado)
            "abajo" -> EsquiDirectorioAviso(if (marcado) "No me gusta" else "Quitado No me gusta", "hand.thumbsdown.fill", marcado)
            "calendario" -> EsquiDirectorioAviso("Añadido al calendario", "calendar.badge.checkmark", marcado)
            "favorito" -> EsquiDirectorioAviso(if (marcado) "En favoritos" else "Quitado de favoritos", "star.fill", marcado)
            else -> EsquiDirectorioAviso(que, "checkmark.circle.fill", marcado)
        }

    /** Rótulo del tipo según el prefijo del id, o "" si no se conoce. */
    fun tipoMarca(id: String): String = when {
        id.startsWith("restaurante-") -> "Restaurante"
        id.startsWith("hotel-") -> "Alojamiento"
        id.startsWith("escuela-") -> "Escuela de esquí"
        id.startsWith("tienda-") -> "Alquiler de material"
        id.startsWith("evento-") -> "Evento"
        else -> ""
    }

    /** [t] traduce el rótulo del tipo. */
    fun marca(id: String, lat: Double, lon: Double, sf: String, hex: String, texto: String, nombre: String?,
              t: (String) -> String): EsquiDirectorioMarca =
        EsquiDirectorioMarca(id, lat, lon, sf, hex, texto, nombre, tipoMarca(id).takeIf { it.isNotEmpty() }?.let(t))

    fun cajaMarcas(marcas: List<EsquiDirectorioMarca>): List<Double>? =
        cajaDirectorio(marcas.map { listOf(it.lat, it.lon) })

    /** true si hay marcas y todas caen dentro de Pradollano. */
    fun todasEnElPueblo(marcas: List<EsquiDirectorioMarca>): Boolean =
        marcas.isNotEmpty() && marcas.all { enPradollano(it.lat, it.lon) }

    /** Caja del pueblo de Pradollano. */
    fun enPradollano(lat: Double, lon: Double): Boolean =
        lat > 37.088 && lat < 37.102 && lon > -3.410 && lon < -3.385

}
