package com.belradex.fitxo

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject

/**
 * Textos y cifras de las fichas del plano 3D del esquí: números con separador
 * según idioma, distancias, alturas, tiempos y velocidades; el bloque de la
 * ficha de pista y de remonte; de dónde salen las cifras; el contenido de las
 * fichas del mapa. Todo traducible vía [EsquiPlano3DTextos].
 */
object EsquiPlano3DFichaLogica {

    // Tres acentos del plano/ficha, devueltos como textos.
    const val GRIS_REMONTE = "#4B5563"
    const val MORADO = "#9333EA"
    const val AZUL_ACENTO = "#1E7FD8"

    private fun t(en: Boolean, es: String) = EsquiPlano3DTextos.t(en, es)

    // ——— Números ———————————————————————————————————————————————————————————

    /** Un entero con separador de millares — en español el punto, en inglés
     *  la coma. Solo a partir de 5 cifras. */
    fun entero(v: Double, en: Boolean = false): String {
        val n = Math.round(v)
        val sign = if (n < 0) "-" else ""
        val digits = abs(n).toString()
        if (digits.length < 5) return sign + digits
        val sep = if (en) ',' else '.'
        // Separar miles de derecha a izquierda.
        val sb = StringBuilder()
        for ((i, ch) in digits.reversed().withIndex()) {
            if (i > 0 && i % 3 == 0) sb.append(sep)
            sb.append(ch)
        }
        return sign + sb.reverse()
    }

    /** Un decimal con coma (es) o punto (en); la parte entera lleva el
     *  separador de millares de [entero]. */
    fun decimal(v: Double, dec: Int, en: Boolean = false): String {
        if (dec <= 0) return entero(v, en)
        val s = String.format(Locale.ROOT, "%.${dec}f", v)
        val parts = s.split('.')
        if (parts.size != 2) return String.format(Locale.ROOT, "%.${dec}f", v)
        val n = parts[0].toDoubleOrNull() ?: return String.format(Locale.ROOT, "%.${dec}f", v)
        // Una parte entera "-0" pierde el signo al pasar por número.
        val signo = if (parts[0].startsWith("-") && n == 0.0) "-" else ""
        return signo + entero(n, en) + (if (en) "." else ",") + parts[1]
    }

    /**
     * Una distancia: metros bajo el kilómetro, kilómetros con un decimal
     * desde él (en millas si se usan). El separador y la unidad dependen
     * solo del idioma y del ajuste de unidades, que vienen como parámetros.
     */
    fun distancia(m: Double, millas: Boolean, en: Boolean = false): String =
        if (millas) decimal(m / SalidaGps.M_POR_MI, 1, en) + " mi"
        else if (m < 1000) entero(m, en) + " m" else decimal(m / 1000, 1, en) + " km"

    /** Una altura o desnivel en metros (en pies si se usan). */
    fun altura(m: Double, millas: Boolean, en: Boolean = false): String =
        if (millas) entero(m * 3.28084, en) + " ft" else entero(m, en) + " m"

    /** Un tiempo en segundos: minutos y segundos, y con las horas a partir de
     *  una hora. */
    fun tiempo(s: Double): String {
        val sec = Math.round(s).toInt()
        return if (sec >= 3600)
            String.format(Locale.ROOT, "%d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60)
        else
            String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60)
    }

    /** Una velocidad, `kmh` entrado en km/h (en millas por hora si se usan). */
    fun velocidad(kmh: Double, millas: Boolean, en: Boolean = false): String =
        if (millas) entero(kmh / 1.609344, en) + " mph" else entero(kmh, en) + " km/h"

    // ——— El "tuyo" ke bajaste ——————————————————————————————————————————————

    /**
     * Cuántas veces bajaste algo: el singular tiene su propio texto, el plural
     * recibe el número.
     */
    fun veces(n: Int, en: Boolean): String =
        if (n == 1) t(en, "1 vez") else String.format(Locale.ROOT, t(en, "%d veces"), n)

    // ——— El bloque de la ficha de pista —————————————————————————————————————

    /** El color en palabras con su dificultad, y la zona de la pista. */
    fun lineaPista(p: EsquiPlano3DEstacion.Pista): String {
        val color = p.colorNombre?.let { c -> p.dificultad?.let { c + " " + it.lowercase() } ?: c }
        val partes = listOf(color, p.zona)
        return partes.filterNotNull().joinToString(" · ")
    }

    /** Las cifras que tenga una pista, cada una como par etiqueta–valor. */
    fun cifrasPista(p: EsquiPlano3DEstacion.Pista, millas: Boolean, en: Boolean): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        p.longitudM?.let { out += t(en, "Longitud") to distancia(it, millas, en) }
        p.desnivelM?.let { out += t(en, "Desnivel") to altura(it, millas, en) }
        p.pendientePct?.let { out += t(en, "Pendiente media") to (entero(it, en) + " %") }
        p.cotaSalida?.let { out += t(en, "Salida") to altura(it, millas, en) }
        p.cotaLlegada?.let { out += t(en, "Llegada") to altura(it, millas, en) }
        return out
    }

    /** Las cifras que tenga un remonte. */
    fun cifrasRemonte(r: EsquiPlano3DEstacion.Remonte, millas: Boolean, en: Boolean): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        r.desnivelM?.let { out += t(en, "Desnivel") to altura(it, millas, en) }
        r.longitudM?.let { out += t(en, "Longitud") to distancia(it, millas, en) }
        r.cotaBase?.let { out += t(en, "Base") to altura(it, millas, en) }
        r.cotaCima?.let { out += t(en, "Cima") to altura(it, millas, en) }
        return out
    }

    /** El "tuyo" de una pista — cuántas veces y en cuántos días la bajaste. */
    fun textoTuyoPista(tuyo: EsquiPlano3DEstacion.TuyoPista, en: Boolean): String {
        val dias = if (tuyo.dias > 1)
            String.format(Locale.ROOT, t(en, " en %d días"), tuyo.dias) else ""
        return String.format(Locale.ROOT, t(en, "La has bajado %s%s."), veces(tuyo.veces, en), dias)
    }

    /** La frase de "cómo llegar" de un remonte, desde los bloques por donde bajas. */
    fun textoLlegar(por: List<String>, en: Boolean): String =
        if (por.isEmpty()) t(en, "Sale de su cima")
        else String.format(Locale.ROOT, t(en, "Y bajando por %s"), por.joinToString(t(en, " y ")))

    // ——— De dónde salen las cifras ——————————————————————————————————————————

    /**
     * De dónde salen las cifras de una ficha: medidas del plano oficial con
     * su fecha, la fuente de las cotas si se piden, y la atribución del trazado.
     */
    fun fuentes(f: EsquiPlano3DEstacion, medidasDelPlano: Boolean, conCotas: Boolean, en: Boolean): String {
        var out = mutableListOf<String>()
        val plano = f.plano
        if (medidasDelPlano && plano != null)
            out += String.format(
                Locale.ROOT,
                t(en, "Longitud y desnivel: plano oficial (%s)"),
                plano.fecha.split('-').reversed().joinToString("-")
            )
        if (conCotas && f.fuenteCotas != null)
            out += String.format(Locale.ROOT, t(en, "Cotas: %s"), f.fuenteCotas)
        // El id de atribución también pasa por t().
        out += String.format(Locale.ROOT, t(en, "Trazado: %s"), t(en, f.atribucion))
        return out.joinToString(" · ")
    }

    // ——— Las fichas del mapa —————————————————————————————————————————————————

    /** "N plaza" / "N plazas" con separador de millares — traducible. */
    fun plazas(n: Int, en: Boolean): String =
        entero(n.toDouble(), en) + t(en, if (n == 1) " plaza" else " plazas")

    /** El título y el cuerpo de la ficha de un aparcamiento de la estación. */
    fun tarjetaAparcamiento(a: EsquiPlano3DEstacion.Aparcamiento, en: Boolean): Pair<String, List<String>> {
        val head = when {
            a.principal -> t(en, "Parking principal · ")
            a.clase == "autobuses" -> t(en, "Solo autobuses · ")
            else -> ""
        } + a.tipo
        // El total de plazas del aparcamiento, si se sabe.
        val plz = a.plazas?.takeIf { it > 0 }?.let { plazas(it, en) }
        val cuerpo = mutableListOf(head + (if (plz != null) " · " + plz else ""))
        listOf(a.precio, a.horario, a.nota).forEach { it?.takeIf { s -> s.isNotEmpty() }?.let(cuerpo::add) }
        return (a.nombre ?: t(en, "Aparcamiento")) to cuerpo
    }

    /** El título y la línea de un sitio del mapa, con su plano si lo tiene. */
    fun tarjetaSitio(s: EsquiPlano3DEstacion.Sitio, en: Boolean): Pair<String, String> {
        // El nombre del punto (si lo hay) se titula; el tipo va en la línea, y
        // el nombre del plano solo si el título no lo contiene ya.
        val title = s.nombre ?: s.titulo
        val line = mutableListOf<String>()
        if (s.nombre != null) line += s.titulo
        s.zona?.takeIf { it.isNotEmpty() }?.let(line::add)
        s.plano?.let {
            val yaEnElTitulo = normalizar(title).contains(normalizar(it.nombre))
            line += t(en, "n.º ") + it.numero + (if (yaEnElTitulo) "" else " · " + it.nombre)
            // La calle, si la hay.
            if (it.calle.isNotEmpty()) line += it.calle
        }
        return title to line.joinToString(" · ")
    }

    /** El título y la línea de un servicio del plano. */
    fun tarjetaServicio(s: EsquiPlano3DEstacion.Servicio): Pair<String, String> =
        (s.nombre ?: s.titulo) to (s.nota ?: if (s.nombre == null) "" else s.titulo)

    /** Las tres líneas de la tarjeta de un recorrido — nombre, sus cifras,
     *  y la línea de sus pistas. */
    fun tarjetaRecorrido(r: EsquiPlano3DEstacion.Recorrido, en: Boolean): Triple<String, String, String> {
        var cifras = listOf((if (r.km == Math.rint(r.km)) entero(r.km, en) else decimal(r.km, 1, en)) + " km")
        r.desnivel?.takeIf { it > 0 }?.let { cifras = cifras + "${entero(it, en)}${t(en, " m de desnivel")}" }
        return Triple(r.nombre, cifras.joinToString(" · "), r.pistas.joinToString(" · "))
    }

    /**
     * El tipo de un punto de interés, dicho para la ficha. Sale del prefijo
     * del `id` del marcador.
     */
    fun tipoMarca(id: String, en: Boolean): String = when {
        id.startsWith("restaurante-") -> t(en, "Restaurante")
        id.startsWith("hotel-") -> t(en, "Alojamiento")
        id.startsWith("escuela-") -> t(en, "Escuela de esquí")
        id.startsWith("tienda-") -> t(en, "Alquiler de material")
        id.startsWith("evento-") -> t(en, "Evento")
        else -> ""
    }

    /**
     * Las plazas libres de hoy de un aparcamiento según el parte, o null si el
     * parte no está disponible, la estación no está abierta o no trae ese
     * aparcamiento.
     */
    fun libresAparcamiento(parte: JsonObject?, nombre: String?, en: Boolean): String? {
        if (parte == null) return null
        if (!parte.b("disponible") || parte.s("estado") !in setOf("abierta", "parcial") || nombre == null) return null
        val parking = parte.objs("parkings").firstOrNull { it.s("nombre") == nombre } ?: return null
        val hora = parte.s("hora") ?: ""
        val aLaHora = if (hora.isEmpty()) "" else String.format(Locale.ROOT, t(en, " · parte de las %s"), hora)
        if (!parking.b("abierto")) return t(en, "Hoy: cerrado") + aLaHora
        val libres = parking.d("libres")?.toInt() ?: return null
        if (libres <= 0) return t(en, "Hoy: completo") + aLaHora
        val total = parking.d("total")?.toInt() ?: 0
        val deTotal = if (total > 0) String.format(Locale.ROOT, t(en, " de %s"), miles(total, en)) else ""
        return String.format(
            Locale.ROOT,
            t(en, if (libres == 1) "Hoy: %s plaza libre%s" else "Hoy: %s plazas libres%s"),
            miles(libres, en),
            deTotal
        ) + aLaHora
    }

    /** Un entero con separador de millares a partir de 4 cifras. */
    fun miles(n: Int, en: Boolean = false): String {
        val digits = abs(n).toString()
        val sb = StringBuilder()
        for ((i, ch) in digits.withIndex()) {
            if (i > 0 && (digits.length - i) % 3 == 0) sb.append(if (en) ',' else '.')
            sb.append(ch)
        }
        return (if (n < 0) "-" else "") + sb
    }

    /** La ruta del parte de una estación. */
    @Throws(UnsupportedEncodingException::class)
    fun rutaParte(estacion: String): String =
        "api/movil/esqui/parte?estacion=" + URLEncoder.encode(estacion, "UTF-8")

    /** La ruta de los datos de una estación. */
    fun rutaEstacion(estacion: String): String =
        "api/movil/esqui/estacion?id=" + URLEncoder.encode(estacion, "UTF-8")

    /** El enlace de Google Maps para llegar a un punto, a pie o en coche. */
    fun urlComoLlegar(lat: Double, lon: Double, aPie: Boolean): String =
        "https://www.google.com/maps/dir/?api=1&destination=" + EsquiPlano3DLogica.numero(lat) + "," +
            EsquiPlano3DLogica.numero(lon) + "&travelmode=" + (if (aPie) "walking" else "driving")

    /**
     * Normalizar un texto pa buscarlo: en minúscula, descompuesto (NFD) y sin
     * espacios en los extremos.
     */
    fun normalizar(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").trim()

    // ——— Dónde cae un punto ———————————————————————————————————————————————————

    /** `true` si `p` (lon, lat) cae dentro de la caja `caja` (oeste, sur, este, norte). */
    fun enCaja(p: List<Double>, caja: List<Double>?): Boolean =
        caja != null && p.size == 2 && caja.size == 4
            && p[0] >= caja[0] && p[0] <= caja[2]
            && p[1] >= caja[1] && p[1] <= caja[3]

}
