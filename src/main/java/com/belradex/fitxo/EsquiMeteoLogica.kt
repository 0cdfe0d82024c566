package com.belradex.fitxo

import java.net.URLEncoder
import java.util.Locale

/**
 * Lógica pura de la meteo de la estación de esquí (sin UI).
 */
object EsquiMeteoLogica {

    private val T = EsquiEstacionTextos

    data class Dato(val id: String, val sf: String, val texto: String, val aviso: Boolean)

    /** Ruta relativa del endpoint de meteo de la estación. */
    fun ruta(estacion: String): String =
        "api/movil/esqui/meteo?estacion=" + URLEncoder.encode(estacion, "UTF-8")

    // ── Temperaturas ──────────────────────────────────────────────────────────

    /** Entero con °, “−” no-ASCII en negativos: "−4°" / "5°"; sin dato, "–". */
    fun grados(t: Double?): String {
        if (t == null) return "–"
        val r = EsquiEstacionLogica.redondo(t).toInt()
        /**
         * The sign comes from the rounded value, so anything that rounds to 0 prints "0°" with no
         * minus. The minus is U+2212, not an ASCII hyphen.
         */
        val abs = if (r < 0) -r else r
        return (if (r < 0) "\u2212" else "") + "$abs°"
    }

    /** Par compacto "−4° / 5°". */
    fun minMax(a: Double?, b: Double?): String = grados(a) + " / " + grados(b)

    // ── Acuerdo ───────────────────────────────────────────────────────────────

    fun tituloAcuerdo(nivel: String): String = when (nivel) {
        "alto" -> "Fiable"
        "incierto" -> "Incierto"
        else -> "Aceptable"
    }

    fun hexAcuerdo(nivel: String): String = when (nivel) {
        "alto" -> "#16A34A"
        "incierto" -> "#DC2626"
        else -> "#D97706"
    }

    /** Símbolo SF: el que manda el backend o, si falta, el del estado del cielo. */
    fun sf(sf: String?, cielo: String?): String = if (!sf.isNullOrEmpty()) sf else when (cielo ?: "") {
        "despejado" -> "sun.max.fill"
        "poco-nuboso" -> "cloud.sun.fill"
        "nuboso" -> "cloud.sun.fill"
        "cubierto" -> "cloud.fill"
        "niebla" -> "cloud.fog.fill"
        "llovizna" -> "cloud.drizzle.fill"
        "lluvia" -> "cloud.rain.fill"
        "tormenta" -> "cloud.bolt.rain.fill"
        "nieve" -> "cloud.snow.fill"
        else -> "cloud.sun.fill"
    }

    // ── Datos (viento, nieve nueva, cota/isoterma, niebla, UV) ────────────────

    fun datos(d: EsquiMeteo.Dia): List<Dato> {
        val lista = ArrayList<Dato>()
        // The wind entry needs a gust value. Average wind on its own is not shown.
        d.racha?.let { r ->
            lista += Dato("viento", "wind",
                (d.viento?.let { "Viento ${EsquiEstacionLogica.redondo(it)} · " } ?: "") + "rachas ${EsquiEstacionLogica.redondo(r)} km/h arriba",
                d.cierreRemontes || d.vientoFuerte)
        }
        // Missing snow counts as 0. The entry appears when either rounded amount is above 0, and
        // the village part only when its own amount is.
        val cm = EsquiEstacionLogica.redondo(d.nieve.cumbre ?: 0.0)
        val cmP = EsquiEstacionLogica.redondo(d.nieve.pueblo ?: 0.0)
        if (cm > 0 || cmP > 0) lista += Dato("nieve", "snowflake",
            "Nieve nueva $cm cm arriba" + if (cmP > 0) " · $cmP cm en el pueblo" else "", false)
        // The snow level takes priority. The isotherm is shown only when there is no snow level,
        // so at most one of the two appears.
        val cN = d.cotaNieve
        val iso = d.isoterma
        if (cN != null)
            lista += Dato("cota", "arrow.down.to.line", "Cota de nieve ${miles(cN.toDouble())} m", false)
        else if (iso != null)
            lista += Dato("iso", "thermometer.snowflake", "Isoterma 0 °C a ${miles(iso.toDouble())} m", false)
        if (d.niebla) {
            val vis = d.visibilidad?.let { " (${miles(it.toDouble())} m)" } ?: ""
            lista += Dato("niebla", "cloud.fog.fill", "Niebla arriba$vis", true)
        }
        d.uv?.let { u ->
            val n = EsquiEstacionLogica.redondo(u)
            // The warning threshold is checked against the rounded UV index.
            lista += Dato("uv", "sun.max.trianglebadge.exclamationmark", "UV $n", n >= 6)
        }
        return lista
    }

    /** Entero con el separador de miles de los textos; por debajo de 1000,
     *  sin separador. */
    fun miles(x: Double): String {
        val r = EsquiEstacionLogica.redondo(x).toInt()
        if (r < 1000) return "$r"
        // The remainder is zero-padded to three digits, so 2050 gives "2", the separator, then
        // "050". Locale.ROOT keeps ASCII digits. Negative values are always below 1000, so they
        // never get a separator.
        return "${r / 1000}${T.miles}${"%03d".format(Locale.ROOT, r % 1000)}"
    }

    // ── Textos ────────────────────────────────────────────────────────────────

    fun textoParte(p: EsquiMeteo.Parte, hoy: String?): String {
        // Only hours and minutes are kept, so "10:30:00" becomes ", 10:30".
        val h = p.hora?.let { ", " + it.split(":").take(2).joinToString(":") } ?: ""
        val f = p.fecha ?: return T.t("Parte de la estación") + h
        // A date with three dash-separated parts is shown as its last two parts reversed. Any
        // other shape is shown whole.
        return if (f == hoy) T.t("Parte de la estación de hoy") + h
        else { val a = f.split("-"); "${if (a.size == 3) "${a[2]}-${a[1]}" else f}"
             .let { T.f("Parte de la estación del %s (aún no ha salido el de hoy)", it) } }
    }

    /** Quita la mención a Apple Weather de la atribución en Android. */
    fun atribucionAndroid(a: String): String =
        a.replace(", Apple Weather", "")
            .replace("Apple Weather, ", "")
            .replace(" y Apple Weather", "")

    /** Quita los sitios de Pradollano (por nombre, sin reordenar). */
    fun sinPradollano(xs: List<EsquiMeteo.Ahora>): List<EsquiMeteo.Ahora> =
        xs.filter { !it.sitio.lowercase(Locale.ROOT).startsWith("pradollano") }

    fun sinPradollanoLugares(xs: List<EsquiMeteo.Lugar>): List<EsquiMeteo.Lugar> =
        xs.filter { !it.nombre.lowercase(Locale.ROOT).startsWith("pradollano") }

    /** Día AEMET de la fecha `dia`; null si no hay modelo de montaña, fecha
     *  o ese día. */
    fun diaAemet(m: EsquiMeteo.Montana?, dia: String?): EsquiMeteo.DiaAemet? =
        if (m != null && dia != null) m.dias.firstOrNull { it.fecha == dia } else null

    /** Título del día, con “ · emitido” si hay emitido. */
    fun subtituloAemet(d: EsquiMeteo.DiaAemet, emitido: String?): String =
        if (emitido.isNullOrEmpty()) d.titulo else "${d.titulo} · $emitido"

    /** Clave Veleta/Borreguiles para cruzar sitios; null = no comparable. */
    fun claveSitio(sitio: String): String? =
        with(sitio.lowercase(Locale.ROOT)) {
            when {
                startsWith("veleta") -> "veleta"
                startsWith("borreguiles") -> "borreguiles"
                else -> null
            }
        }

    /** Mín/Máx del sitio: los de AEMET para la misma estación si los hay;
     *  si no, los de `horas`; null si tampoco. */
    fun minMaxAhora(sitio: String, aemet: EsquiMeteo.DiaAemet?, horas: Pair<Double?, Double?>?): String? {
        val clave = claveSitio(sitio)
        // Only sites keyed veleta or borreguiles are paired, and only with an AEMET place that has
        // at least one temperature. The first match wins.
        val pareada = if (clave != null) aemet?.lugares?.firstOrNull {
            claveSitio(it.nombre) == clave && (it.minima != null || it.maxima != null)
        } else null
        // With a paired AEMET site, a missing min or max shows "–". It is not filled in from
        // `horas`.
        if (pareada == null) {
            val h = horas ?: return null
            return "${T.t("Mín")} ${grados(h.first)} · ${T.t("Máx")} ${grados(h.second)}"
        }
        return "${T.t("Mín")} ${grados(pareada.minima)} · ${T.t("Máx")} ${grados(pareada.maxima)}"
    }
}
