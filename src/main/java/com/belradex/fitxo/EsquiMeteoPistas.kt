package com.belradex.fitxo

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.abs

/**
 * Previsión de pistas: deriva tarjetas, avisos, la tira de columnas por hora y el resumen
 * de varios días a partir de las horas de cada sitio (Borreguiles, Veleta, Pradollano).
 */
object EsquiMeteoPistas {

    private val T = EsquiEstacionTextos

    /** Zona horaria con la que se agrupan las horas por día. */
    val zona: ZoneId = ZoneId.of("Europe/Madrid")

    // Cadenas: nevada acumulada (cm) con helada, o cota de nieve por debajo de esta (m)
    const val CADENAS_CM = 10.0
    const val CADENAS_COTA = 1500.0
    const val CADENAS_TEMP = 0.0

    // Cota a partir de la que la precipitación de AEMET cuenta como nieve (m)
    const val COTA_BORREGUILES = 2700.0

    // Horario de apertura (horas del día, inclusive)
    const val DESDE = 8
    const val HASTA = 17

    // Días con color y tarjetas, y máximo de días en el resumen
    const val DIAS_FIABLES = 7
    const val DIAS_MAXIMO = 10
    const val HORAS_MINIMAS_DIA = 8

    // Frío (sensación)
    const val FRIO_VERDE = -5.0      // sens ≥ −5 °C verde; hasta −12 °C amarillo; por debajo, rojo
    const val FRIO_AMARILLO = -12.0
    const val FRIO_POR_VIENTO = 4.0   // si T − sens ≥ 4 °C, el aviso añade "por el viento"

    // Viento (racha máxima, km/h)
    const val VIENTO_FLOJO = 30.0     // ≤ 30 verde; hasta 50 amarillo; por encima, rojo
    const val VIENTO_MODERADO = 50.0  // de 50 a 70 "Viento fuerte"; por encima "muy fuerte"
    const val VIENTO_FUERTE = 70.0

    // Niebla, nieve y cielo
    const val NIEBLA_NUBES_BAJAS = 0.9   // fracción de nubes bajas
    const val NIEBLA_HUMEDAD = 0.95      // fracción de humedad relativa
    const val NIEBLA_VISIBILIDAD = 1000.0 // visibilidad (m) por debajo de la que hay niebla
    const val NIEVE_MIN_CM = 0.1         // centímetros que cuentan como nevada
    const val NUBOSO = 0.6               // nubosidad media (0-1) desde la que el cielo es nuboso
    const val PROB_CIELO = 0.5           // probabilidad desde la que se afirma precipitación en el día

    const val PRECIP_PROB = 0.4          // prob. mínima para afirmar lluvia/nieve en una hora
    const val PRECIP_MIN_DIA = 0.05      // cantidad que cuenta como precipitación en un día
    const val PRECIP_ICONO_DIA = 1.0     // cantidad para pintar el icono de precipitación en el resumen

    const val PROB_HORA_MIN = 0.1     // una hora con al menos esta probabilidad cuenta para la del día
    const val PROB_MOSTRAR = 0.3      // el % se muestra desde aquí

    const val RACHA_GAFAS = 50.0   // racha desde la que se recomiendan gafas de ventisca

    // Aviso UV
    const val UV_CREMA = 7
    const val UV_CREMA_DESPEJADO = 6    // umbral con el cielo despejado

    /**
     * Selector key for the summary, never a valid date.
     */
    const val RESUMEN = "resumen"

    // Rehielo: horas de la madrugada (0 a 7 h) en las que se mira la mínima
    const val REHIELO_NOCHE_HASTA = 7

    /** Códigos de símbolo SF Symbols que usa la pantalla. */
    val simbolos: List<String> = listOf(
        "sun.max.fill",
        "cloud.sun.fill",
        "cloud.fill",
        "cloud.fog.fill",
        "cloud.snow.fill",
        "cloud.rain.fill",
        "cloud.drizzle.fill",
        "cloud.bolt.rain.fill",
        "snowflake",
        "thermometer.snowflake",
        "thermometer.medium",
        "wind",
        "tornado",
        "sun.max.trianglebadge.exclamationmark",
        "eyeglasses",
        "car.fill",
        "exclamationmark.triangle.fill",
        "drop.fill",
    )

    // —— Fecha y hora en la zona horaria de Madrid ——————————————————————————————————————————————

    private fun enZona(t: Long): ZonedDateTime =
        Instant.ofEpochSecond(t).atZone(zona)

    /** El día de un instante como fecha `YYYY-MM-DD`. */
    fun dia(t: Long): String =
        enZona(t).toLocalDate().toString()

    /** La hora del día (0-23) de un instante. */
    fun hora(t: Long): Int =
        enZona(t).hour

    /** El día anterior al dado (fecha `YYYY-MM-DD`). Si la fecha no vale, la misma tal cual. */
    fun diaAnterior(d: String): String =
        runCatching { LocalDate.parse(d).minusDays(1).toString() }.getOrDefault(d)

    // —— Horas de un día ————————————————————————————————————————————————————————————————————

    /**
     * Horas de un día concreto, ordenadas, sin repetir una hora. [de]/[a] son las
     * horas del día (inclusive); por defecto todo el día (0–23).
     */
    fun horas(hs: List<EsquiMeteoHora>, dia: String, de: Int = 0, a: Int = 23): List<EsquiMeteoHora> {
        val vistas = HashSet<Int>()
        // Sorting first means that when two instants share a local hour, as at the autumn clock
        // change in Europe/Madrid, the earlier one is kept. The dedupe filter runs after the day
        // and range filter, so only hours inside [de]..[a] take a slot in vistas.
        return hs.sortedBy { it.fecha }
            .filter { dia(it.fecha) == dia && hora(it.fecha) in de..a }
            .filter { vistas.add(hora(it.fecha)) }
    }

    /** Las horas de un día entre las 8 y las 17 (horario de apertura). */
    fun horasAbierta(hs: List<EsquiMeteoHora>, dia: String): List<EsquiMeteoHora> =
        horas(hs, dia, DESDE, HASTA)

    /** Los días con alguna hora de apertura (de 8 a 17 h), a partir de `desde`, ordenados. */
    fun dias(hs: List<EsquiMeteoHora>, desde: String): List<String> {
        val vistas = mutableListOf<String>()
        hs.sortedBy { it.fecha }.forEach {
            val d = dia(it.fecha)
            val h = hora(it.fecha)
            // ISO dates compare correctly as strings, so d >= desde keeps desde and later days. A
            // day enters on its first opening hour, even if it has only one.
            if (d >= desde && h in DESDE..HASTA && d !in vistas) vistas.add(d)
        }
        return vistas
    }

    /**
     * Título de un día: "Hoy", "Mañana" o el día de la semana con el número
     * ("Vie 29"). [hoy] es la fecha de hoy.
     */
    fun tituloDia(d: String, hoy: String): String {
        if (d == hoy) return T.t("Hoy")
        val fecha = runCatching { LocalDate.parse(d) }.getOrNull() ?: return d
        if (fecha.minusDays(1).toString() == hoy) return T.t("Mañana")
        val nombres = listOf("Dom", "Lun", "Mar", "Mié", "Jue", "Vie", "Sáb")
        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday). The % 7 turns Sunday into 0 to match
        // the list starting at "Dom", and a Friday gives 5, "Vie".
        return "${T.t(nombres[fecha.dayOfWeek.value % 7])} ${fecha.dayOfMonth}"
    }

    // —— Derivaciones por hora (niebla, nieve, sensación térmica, viento) ——————————————————————

    /** Si la hora trae niebla: por el código, por la visibilidad o por nubes bajas y humedad muy alta. */
    fun esNiebla(h: EsquiMeteoHora): Boolean {
        if (h.condicion == "foggy") return true
        // Visibility is in metres.
        if (h.visibilidad != null && h.visibilidad < NIEBLA_VISIBILIDAD) return true
        val nb = h.nubesBajas
        val hu = h.humedad
        return nb != null && hu != null && nb >= NIEBLA_NUBES_BAJAS && hu >= NIEBLA_HUMEDAD
    }

    /** Si hay nevada en la hora: centímetros que caen o código de precipitación de nieve. */
    fun esNieve(h: EsquiMeteoHora): Boolean {
        val por_medidas = h.nieveCm != null && h.nieveCm >= NIEVE_MIN_CM
        // A missing probPrecip counts as 0, so the code alone never marks snow.
        val por_codigo = h.precipitacion in setOf("snow", "sleet", "mixed") &&
            (h.probPrecip ?: 0.0) >= PRECIP_PROB
        return por_medidas || por_codigo
    }

    /** Si hay lluvia según el código de precipitación. */
    fun esLluvia(h: EsquiMeteoHora): Boolean =
        h.precipitacion in setOf("rain", "hail") &&
            (h.probPrecip ?: 0.0) >= PRECIP_PROB

    /** Racha máxima de la hora; si no la hay, el viento medio. */
    fun racha(h: EsquiMeteoHora): Double? = h.racha ?: h.viento

    /** Sensación térmica de la hora; si no la hay, la temperatura. */
    fun sensacion(h: EsquiMeteoHora): Double? = h.sensacion ?: h.temp

    /** Color de una sensación térmica según el frío. */
    fun colorFrio(s: Double): EsquiMeteoSemaforo = when {
        s >= FRIO_VERDE -> EsquiMeteoSemaforo.VERDE
        s >= FRIO_AMARILLO -> EsquiMeteoSemaforo.AMARILLO
        else -> EsquiMeteoSemaforo.ROJO
    }

    /** Color de una racha máxima (km/h) en la escala. */
    fun colorViento(r: Double): EsquiMeteoSemaforo = when {
        r <= VIENTO_FLOJO -> EsquiMeteoSemaforo.VERDE
        r <= VIENTO_MODERADO -> EsquiMeteoSemaforo.AMARILLO
        else -> EsquiMeteoSemaforo.ROJO
    }

    /** SF Symbol del cielo de la hora: niebla, nieve, lluvia o según la nubosidad. */
    fun sfCielo(h: EsquiMeteoHora): String {
        if (esNiebla(h)) return "cloud.fog.fill"
        if (esNieve(h)) return "cloud.snow.fill"
        if (esLluvia(h)) return "cloud.rain.fill"
        // A missing cloud cover counts as clear. From 0.6 it is cloudy, and from 0.25 partly
        // cloudy.
        val n = h.nubosidad ?: 0.0
        return when {
            n >= NUBOSO -> "cloud.fill"
            n >= 0.25 -> "cloud.sun.fill"
            else -> "sun.max.fill"
        }
    }

    /** Corrige una temperatura de la rejilla a la altura del sitio (6,5 °C por cada 1000 m). */
    fun corregidaPorAltura(t: Double, rejilla: Double?, sitio: Double): Double =
        if (rejilla != null) t - (sitio - rejilla) * 6.5 / 1000 else t

    /** Grados redondeados con signo menos tipográfico: "−5 °C". */
    fun grados(t: Double): String {
        val n = EsquiEstacionLogica.redondo(t).toInt()
        // The sign is taken from the rounded value, so anything that rounds to 0 shows no minus.
        val signo = if (n < 0) "−" else ""
        return "$signo${abs(n)} °C"
    }

    /**
     * Nevada en centímetros, redondeada a décimas. Desde 1 cm sin decimales;
     * por debajo, con una décima y el separador decimal del idioma.
     */
    fun cm(c: Double): String {
        // Rounded to tenths first. From 1 cm it is shown as a whole number, and below that with
        // one decimal, using Locale.ROOT so there is a point to swap for T.decimal.
        val cm = EsquiEstacionLogica.redondo(c * 10) / 10.0
        if (cm >= 1) {
            return "${EsquiEstacionLogica.redondo(cm)} cm"
        }
        val s = String.format(Locale.ROOT, "%.1f", cm).replace(".", T.decimal)
        return "$s cm"
    }

    // —— Redacción de franjas horarias ——————————————————————————————————————————————————————

    /**
     * Franja de un conjunto de horas: agrupa las contiguas en tramos "de H a H+1 h" y los une
     * ("de 9 a 11 h y de 14 a 16 h"). Las diez horas de apertura seguidas son "todo el día".
     */
    fun franja(hs0: List<Int>): String {
        val hs = hs0.toSortedSet().toList()
        if (hs.isEmpty()) return ""
        val tramos = mutableListOf<String>()
        var ini = hs[0]
        var fin = hs[0]
        for (h in hs.drop(1)) {
            // Each hour h stands for h to h+1, so a run ends at fin + 1. For example, [9, 10, 14,
            // 15] gives "de 9 a 11 h y de 14 a 16 h".
            if (h != fin + 1) {
                tramos.add(T.f("de %d a %d h", ini, fin + 1))
                ini = h
            }
            fin = h
        }
        tramos.add(T.f("de %d a %d h", ini, fin + 1))
        if (tramos.size == 1 && hs.size == 10) return T.t("todo el día")
        return when (tramos.size) {
            1 -> tramos[0]
            else -> tramos.dropLast(1).joinToString(", ") + T.t(" y ") + tramos.last()
        }
    }

    /**
     * Cuándo ocurre algo: vacío si cubre seguido todo el horario de apertura, "desde las H h" si
     * sigue hasta el cierre, y si no la [franja].
     */
    fun cuando(hs0: List<Int>): String {
        val hs = hs0.toSortedSet().toList()
        val min = hs.firstOrNull()
        if (min == null) return ""
        val max = hs.last()
        // The values are distinct and sorted, so the run is unbroken exactly when the count equals
        // the span. [12..17] gives "desde las 12 h", while a run covering 8 to 17 gives "" and
        // callers then add no suffix.
        val contiguo = hs.size == max - min + 1
        if (contiguo && min <= DESDE && max >= HASTA) return ""
        if (contiguo && max >= HASTA) return T.f("desde las %d h", min)
        return franja(hs)
    }

    /** Horas (0-23) que cumplen una condición. */
    fun horasDonde(hs: List<EsquiMeteoHora>, f: (EsquiMeteoHora) -> Boolean): List<Int> =
        hs.filter(f).map { hora(it.fecha) }

    /** Mínimo de un valor derivado por hora; `null` si ninguno tiene dato. */
    private fun minimo(hs: List<EsquiMeteoHora>, f: (EsquiMeteoHora) -> Double?): Double? =
        hs.mapNotNull(f).minOrNull()

    /** Máximo de un valor derivado por hora; `null` si ninguno tiene dato. */
    private fun maximo(hs: List<EsquiMeteoHora>, f: (EsquiMeteoHora) -> Double?): Double? =
        hs.mapNotNull(f).maxOrNull()

    /**
     * Texto del viento ("25–50 km/h"): media y racha redondeadas; rango si la racha es mayor;
     * si no, un solo valor; `null` si no hay ninguno.
     */
    fun textoViento(medio: Double?, racha: Double?): String? {
        val med = medio?.let { EsquiEstacionLogica.redondo(it).toInt() }
        val rac = racha?.let { EsquiEstacionLogica.redondo(it).toInt() }
        // The range is shown only when the rounded racha is above the rounded mean.
        if (med != null && rac != null && rac > med) return "$med–$rac km/h"
        val v = med ?: rac ?: return null
        return "$v km/h"
    }

    // —— Textos de AEMET ——————————————————————————————————————————————————————————————————————

    /**
     * ¿Los textos de AEMET hablan de alguna de las [palabras]? Parte cada texto por puntos y punto y coma,
     * quita las menciones a la cota de nieve y busca las palabras en cada frase: si la frase lo niega
     * ("sin ventiscas", "no se esperan…") no cuenta, salvo que diga "no se descarta".
     */
    fun aemetDice(textos: List<String>, palabras: List<String>): Boolean {
        for (texto in textos) {
            for (parte in texto.lowercase(Locale.ROOT).split('.', ';')) {
                // The snow-level phrases are removed before matching so that a mention of the cota
                // alone does not match a word.
                val piezas = parte.replace("cota de nieve", "").replace("cota de la nieve", "").trim()
                for (p in palabras) {
                    if (!piezas.contains(p)) continue
                    val excepcion = piezas.contains("no se descarta")
                    // Any "sin " anywhere in the sentence counts as negation, and "no se descarta"
                    // overrides every negation. The first match returns, so later texts are not
                    // read.
                    val negado = piezas.contains("sin ") || piezas.contains("no se espera") ||
                        piezas.contains("no se prevé") || piezas.contains("no se preven") ||
                        piezas.startsWith("no ")
                    if (excepcion || !negado) return true
                }
            }
        }
        return false
    }

    /** Todos los textos AEMET de un día con su título (predicción + otros). */
    fun textosAemet(d: EsquiMeteo.DiaAemet?): List<String> {
        if (d == null) return emptyList()
        return d.prediccion.map { "${it.titulo}: ${it.texto}" } + d.otros
    }

    /** Los fenómenos de los que avisa AEMET: nieblas, ventisca o viento fuerte. */
    fun avisosAemet(textos: List<String>): List<String> {
        val avisos = mutableListOf<String>()
        if (aemetDice(textos, listOf("niebla", "nieblas", "bruma", "brumas", "visibilidad reducida"))) avisos.add("nieblas")
        if (aemetDice(textos, listOf("ventisca", "ventiscas", "nieve venteada"))) avisos.add("ventisca")
        if (aemetDice(textos, listOf("viento fuerte", "vientos fuertes", "muy fuerte", "rachas fuertes", "rachas muy fuertes", "huracanad"))) avisos.add("viento fuerte")
        return avisos
    }

    /**
     * Primera línea del parte de la estación que habla de cierres o paradas por viento,
     * tal cual; `null` si ninguna.
     */
    fun parteViento(textos: List<String?>): String? {
        for (raw in textos) {
            // Blank entries are skipped. The text is returned trimmed, in its original case.
            val t = raw?.trim() ?: continue
            if (t.isEmpty()) continue
            val l = t.lowercase(Locale.ROOT)
            if (l.contains("viento") && (l.contains("cerrad") || l.contains("cierre") || l.contains("parad"))) {
                return t
            }
        }
        return null
    }

    // —— Tarjetas del día (frío · viento · cielo) ——————————————————————————————————————————————

    /** Tarjeta de frío por la sensación térmica. `null` sin dato. */
    fun tarjetaFrio(abajo: List<EsquiMeteoHora>, arriba: List<EsquiMeteoHora>): EsquiMeteoTarjeta? {
        val bMin = minimo(abajo, ::sensacion)
        val vMin = minimo(arriba, ::sensacion)
        val todas = abajo + arriba
        val abs = minimo(todas, ::sensacion) ?: return null
        val sensMax = maximo(todas, ::sensacion) ?: return null
        val sem = colorFrio(abs)
        // The check is strict, so a tie in the minimum is reported as Borreguiles.
        val veletaMasFria = vMin != null && (bMin == null || vMin < bMin)
        val titulo = when (sem) {
            EsquiMeteoSemaforo.VERDE -> T.t("Frío normal")
            EsquiMeteoSemaforo.AMARILLO -> T.t("Frío")
            else -> T.t(if (veletaMasFria) "Mucho frío arriba" else "Mucho frío")
        }
        var pie = T.f("Entre %s y %s de sensación", grados(abs), grados(sensMax))
        if (sem == EsquiMeteoSemaforo.ROJO) {
            val lugar = if (veletaMasFria) "en Veleta" else "en Borreguiles"
            pie = T.f("%s de sensación %s", grados(abs), T.t(lugar))
            // Añade "por el viento" si en la hora más fría la sensación queda muy por debajo de la temperatura.
            val arribaDelExtremo = (if (veletaMasFria) arriba else abajo)
                .firstOrNull { sensacion(it) == abs }
            val temp = arribaDelExtremo?.temp
            val sens = arribaDelExtremo?.sensacion
            if (temp != null && sens != null && temp - sens >= FRIO_POR_VIENTO) {
                pie += T.t(" por el viento")
            }
        }
        return EsquiMeteoTarjeta(
            "frio",
            sem,
            if (sem == EsquiMeteoSemaforo.VERDE) "thermometer.medium" else "thermometer.snowflake",
            titulo,
            pie,
        )
    }

    /** Tarjeta de viento por la racha máxima. `null` sin dato. */
    fun tarjetaViento(abajo: List<EsquiMeteoHora>, arriba: List<EsquiMeteoHora>, parte: String? = null): EsquiMeteoTarjeta? {
        // Un cierre por viento en el parte de la estación manda sobre la estimación.
        if (parte != null) {
            return EsquiMeteoTarjeta(
                "viento",
                EsquiMeteoSemaforo.ROJO,
                "wind",
                T.t("Cerrado por viento"),
                parte,
            )
        }
        val todas = abajo + arriba
        val pico = maximo(todas, ::racha) ?: return null
        val km = EsquiEstacionLogica.redondo(pico).toInt()
        // The bands are ≤ 30 green, ≤ 50 yellow, ≤ 70 "fuerte" and above 70 "muy fuerte", the same
        // limits as colorViento and escalaViento.
        if (pico <= VIENTO_FLOJO) {
            return EsquiMeteoTarjeta("viento", EsquiMeteoSemaforo.VERDE, "wind",
                T.t("Viento flojo"), T.t("Sin problema"))
        }
        // Horas con rachas por encima de VIENTO_MODERADO.
        val franja = franja(horasDonde(todas) { (racha(it) ?: 0.0) > VIENTO_MODERADO })
        val cuando = T.f("Rachas de %d km/h", km) + (if (franja.isEmpty()) "" else " $franja")
        if (pico <= VIENTO_MODERADO) {
            return EsquiMeteoTarjeta("viento", EsquiMeteoSemaforo.AMARILLO, "wind",
                T.t("Viento moderado"), T.t("Se nota y da frío"))
        }
        if (pico <= VIENTO_FUERTE) {
            return EsquiMeteoTarjeta("viento", EsquiMeteoSemaforo.ROJO, "wind",
                T.t("Viento fuerte"),
                T.t("Pueden cerrar remontes de arriba. ") + cuando)
        }
        return EsquiMeteoTarjeta("viento", EsquiMeteoSemaforo.ROJO, "tornado",
            T.t("Viento muy fuerte"),
            T.t("Es probable que cierren muchos remontes. ") + cuando)
    }

    /**
     * Bandas de la escala de viento (color, alcance y significado), con los mismos umbrales que la
     * tarjeta de viento (`VIENTO_*`), de flojo a muy fuerte.
     */
    val escalaViento: List<Triple<EsquiMeteoSemaforo, String, String>>
        get() = listOf(
            Triple(EsquiMeteoSemaforo.VERDE,
                T.t("Hasta ${VIENTO_FLOJO.toInt()} km/h"),
                T.t("Viento flojo · Sin problema")),
            Triple(EsquiMeteoSemaforo.AMARILLO,
                T.t("De ${VIENTO_FLOJO.toInt()} a ${VIENTO_MODERADO.toInt()} km/h"),
                T.t("Viento moderado · Se nota y da frío")),
            Triple(EsquiMeteoSemaforo.ROJO,
                T.t("De ${VIENTO_MODERADO.toInt()} a ${VIENTO_FUERTE.toInt()} km/h"),
                T.t("Viento fuerte · Pueden cerrar remontes de arriba")),
            Triple(EsquiMeteoSemaforo.ROJO,
                T.t("Más de ${VIENTO_FUERTE.toInt()} km/h"),
                T.t("Viento muy fuerte · Es probable que cierren muchos remontes")),
        )

    /** Nota para la escala del viento. */
    val notaViento: String
        get() = T.t("Aproximado. Cada remonte tiene su límite; manda el parte oficial de la estación.")

    /**
     * Tarjeta del cielo. La niebla manda; después nieve, lluvia, posibles chubascos y,
     * sin precipitación, nuboso o despejado según la nubosidad media.
     */
    fun tarjetaCielo(
        abajo: List<EsquiMeteoHora>,
        arriba: List<EsquiMeteoHora>,
        dia: EsquiMeteoPrecipDia? = null,
        extra: EsquiMeteoPrecipExtra? = null,
    ): EsquiMeteoTarjeta? {
        val todas = abajo + arriba
        if (todas.isEmpty()) return null
        val nieBajo = horasDonde(abajo) { esNiebla(it) }
        val nieArriba = horasDonde(arriba) { esNiebla(it) }
        if (nieBajo.isNotEmpty() || nieArriba.isNotEmpty()) {
            var pie = primeraMayuscula(franja(nieBajo + nieArriba))
            // Se precisa cuando la niebla solo afecta a la parte alta.
            if (nieBajo.isEmpty()) pie += T.t(", solo arriba (Veleta)")
            return EsquiMeteoTarjeta("cielo", EsquiMeteoSemaforo.ROJO, "cloud.fog.fill", T.t("Niebla"), pie)
        }
        val nieve = horasDonde(todas, ::esNieve)
        if (nieve.isNotEmpty()) {
            // Total de nieve: la mayor de las sumas por horas de cada sitio.
            val totBajo = abajo.sumOf { it.nieveCm ?: 0.0 }
            val totArriba = arriba.sumOf { it.nieveCm ?: 0.0 }
            val total = maxOf(totBajo, totArriba)
            val vuelta = (if (total >= NIEVE_MIN_CM) "${cm(total)} " else "") +
                franja(nieve)
            return EsquiMeteoTarjeta("cielo", EsquiMeteoSemaforo.AZUL, "cloud.snow.fill", T.t("Nieva"), primeraMayuscula(vuelta))
        }
        val lluvia = horasDonde(todas, ::esLluvia)
        if (lluvia.isNotEmpty()) {
            return EsquiMeteoTarjeta("cielo", EsquiMeteoSemaforo.AMARILLO, "cloud.rain.fill",
                T.t("Llueve"), primeraMayuscula(franja(lluvia)))
        }
        // Posible precipitación del día: gana al cielo despejado o nuboso.
        tarjetaPosible(abajo, arriba, dia, extra)?.let { return it }
        val nubosidades = todas.mapNotNull { it.nubosidad }
        // Cloud cover is averaged only over hours that report it. With none reported, the card is
        // "Despejado".
        if (nubosidades.isNotEmpty() && nubosidades.sum() / nubosidades.size >= NUBOSO) {
            return EsquiMeteoTarjeta("cielo", EsquiMeteoSemaforo.VERDE, "cloud.fill",
                T.t("Nuboso"), T.t("Sin nieve ni niebla"))
        }
        return EsquiMeteoTarjeta("cielo", EsquiMeteoSemaforo.VERDE, "sun.max.fill",
            T.t("Despejado"), T.t("Sol, sin nieve ni niebla"))
    }

    fun primeraMayuscula(s: String): String =
        s.take(1).uppercase(Locale.ROOT) + s.drop(1)

    // —— Avisos del día (gafas · crema · nieve dura · cadenas) ——————————————————————————————————

    /** Aviso de gafas de ventisca en las horas con niebla, nieve o rachas fuertes. `null` si no hay ninguna. */
    fun avisoGafas(abajo: List<EsquiMeteoHora>, arriba: List<EsquiMeteoHora>): EsquiMeteoAviso? {
        val malas = horasDonde(abajo + arriba) { esNiebla(it) || esNieve(it) || (racha(it) ?: 0.0) >= RACHA_GAFAS }
        if (malas.isEmpty()) return null
        val rango = cuando(malas)
        return EsquiMeteoAviso("gafas", "eyeglasses", T.t("Recomendamos gafas de ventisca") + if (rango.isEmpty()) "" else " $rango")
    }

    /** Aviso de crema solar por el índice UV máximo (umbral más bajo con el cielo despejado). */
    fun avisoCrema(abajo: List<EsquiMeteoHora>, arriba: List<EsquiMeteoHora>, cielo: EsquiMeteoTarjeta?): EsquiMeteoAviso? {
        val uv = (abajo + arriba).mapNotNull { it.uv }.maxOrNull() ?: return null
        // The comparison is against the translated title set by tarjetaCielo, so both must use the
        // same text.
        val despejado = cielo?.titulo == T.t("Despejado")
        // The UV limit is 7, or 6 when the sky card is "Despejado".
        if (uv < UV_CREMA && !(despejado && uv >= UV_CREMA_DESPEJADO)) return null
        return EsquiMeteoAviso("crema", "sun.max.trianglebadge.exclamationmark", T.t("Hoy refuerza la crema solar varias veces"))
    }

    /**
     * Aviso de nieve dura a primera hora: la víspera llegó a estar sobre 0 °C y la madrugada
     * de [dia] (hasta las 7 h) baja de 0 °C, así que la nieve se rehiela.
     */
    fun avisoNieveDura(borreguiles: List<EsquiMeteoHora>, dia: String): EsquiMeteoAviso? {
        // A warning is given when the night minimum on [dia] is below 0 and the previous whole
        // day's maximum was above 0. The full hour list is used, not opening hours.
        val despejado = minimo(horas(borreguiles, dia, 0, REHIELO_NOCHE_HASTA)) { it.temp } ?: return null
        val coBaje = maximo(horas(borreguiles, diaAnterior(dia))) { it.temp } ?: return null
        if (despejado >= 0 || coBaje <= 0) return null
        return EsquiMeteoAviso("nieve-dura", "snowflake", T.t("A primera hora, nieve dura. Mejor a partir de las 11"))
    }

    /**
     * Aviso de cadenas: nevada del día en Pradollano de al menos [CADENAS_CM] con alguna hora helada,
     * o nieve con la cota por debajo de [CADENAS_COTA].
     */
    fun avisoCadenas(
        pradollano: List<EsquiMeteoHora>,
        dia: String,
        cotaNieve: Double? = null,
        nieva: Boolean = false,
    ): EsquiMeteoAviso? {
        var cm = 0.0
        var conFrio = false
        for (h in horas(pradollano, dia)) {
            val c = h.nieveCm ?: 0.0
            // Hours without snow are skipped, so only snowing hours can set conFrio. A missing
            // temp counts as +∞ and never as frost.
            if (c <= 0) continue
            cm += c
            if ((h.temp ?: Double.POSITIVE_INFINITY) <= CADENAS_TEMP) conFrio = true
        }
        val nieveCadenas = cm >= CADENAS_CM && conFrio
        // A missing cota is +∞ and never below CADENAS_COTA. For example, 6 cm + 5 cm = 11 cm with
        // one hour at −1 °C meets the first rule on its own.
        val cadenas = nieveCadenas || ((cotaNieve ?: Double.POSITIVE_INFINITY) < CADENAS_COTA &&
            (nieva || cm >= NIEVE_MIN_CM))
        if (!cadenas) return null
        return EsquiMeteoAviso("cadenas", "car.fill", T.t("Gran nevada: puede hacer falta llevar cadenas para subir"))
    }

    // —— La tira de columnas ————————————————————————————————————————————————————————————————

    /**
     * Columnas por hora de apertura (8 a 17 h) con los datos de abajo y arriba; se salta
     * las horas sin dato en ningún sitio.
     */
    fun tira(abajo: List<EsquiMeteoHora>, arriba: List<EsquiMeteoHora>): List<EsquiMeteoColumna> {
        // associateBy keeps the last hour per key. The lists from horasAbierta already hold one
        // per hour.
        val vPorHora = arriba.associateBy { hora(it.fecha) }
        val bPorHora = abajo.associateBy { hora(it.fecha) }
        val out = mutableListOf<EsquiMeteoColumna>()
        for (hr in DESDE..HASTA) {
            val b = bPorHora[hr]
            val arri = vPorHora[hr]
            if (b == null && arri == null) continue
            val sensAbajo = b?.let { sensacion(it) }
            val sensArriba = arri?.let { sensacion(it) }
            // Each column takes the colder sensation, the higher racha, the larger nieveCm and the
            // higher mean wind of the two sites.
            val sensBase = listOfNotNull(sensAbajo, sensArriba).minOrNull()
            val rach = listOfNotNull(b?.let { racha(it) }, arri?.let { racha(it) }).maxOrNull()
            val nubes = listOfNotNull(b?.nieveCm, arri?.nieveCm).maxOrNull()
            // After the continue above, at least one of b and arri is non-null. Borreguiles is
            // preferred for the sky icon, but fog at either site overrides it.
            val base = b ?: arri!!
            val niePara = b?.let { esNiebla(it) } == true || arri?.let { esNiebla(it) } == true
            val sfCielo = if (niePara) "cloud.fog.fill" else sfCielo(base)
            val vientoMedio = listOfNotNull(b?.viento, arri?.viento).maxOrNull()
            out.add(
                EsquiMeteoColumna(
                    hr,
                    sensBase?.let { colorFrio(it) },
                    rach?.let { colorViento(it) },
                    sfCielo,
                    sensAbajo,
                    sensArriba,
                    rach,
                    nubes,
                    niePara,
                    vientoMedio,
                ),
            )
        }
        return out
    }

    /**
     * Frase-resumen de una columna: "15 h · Borreguiles −5 °C · Veleta −7 °C de
     * sensación · viento 25–50 km/h · nieve 1,5 cm · niebla".
     */
    fun detalle(c: EsquiMeteoColumna): String {
        val partes = listOfNotNull(
            c.sensBorreguiles?.let { "Borreguiles ${grados(it)}" },
            c.sensVeleta?.let { "Veleta ${grados(it)}" },
        )
        var s = "${c.hora} h · " +
            (if (partes.isEmpty()) "" else partes.joinToString(" · ") + T.t(" de sensación"))
        textoViento(c.vientoMedio, c.racha)?.let { s += T.t(" · viento ") + it }
        if (c.nieveCm != null && c.nieveCm >= NIEVE_MIN_CM) s += T.t(" · nieve ") + cm(c.nieveCm)
        if (c.niebla) s += T.t(" · niebla")
        return s
    }

    // —— Ensamblaje del día ———————————————————————————————————————————————————————————————————

    /**
     * Previsión de [dia] en horario de apertura: tarjetas (frío, viento, cielo), avisos y tira de
     * columnas. `null` si no hay horas ni en Borreguiles ni en Veleta.
     */
    fun hoy(
        borreguiles: List<EsquiMeteoHora>,
        veleta: List<EsquiMeteoHora>,
        pradollano: List<EsquiMeteoHora> = emptyList(),
        dia: String,
        aemet: EsquiMeteo.DiaAemet? = null,
        parte: String? = null,
        cotaNieve: Double? = null,
        precip: EsquiMeteoPrecipExtra? = null,
    ): EsquiMeteoHoy? {
        val abs = horasAbierta(borreguiles, dia)
        val arr = horasAbierta(veleta, dia)
        if (abs.isEmpty() && arr.isEmpty()) return null
        val tarjetas = mutableListOf<EsquiMeteoTarjeta>()
        tarjetaFrio(abs, arr)?.let { tarjetas.add(it) }
        tarjetaViento(abs, arr, parte)?.let { tarjetas.add(it) }
        // Precipitation uses Borreguiles for the whole day (0–23 h), not only opening hours.
        val tarjetaCielo = tarjetaCielo(abs, arr, precipDia(horas(borreguiles, dia), precip), precip)
        tarjetaCielo?.let { tarjetas.add(it) }
        val avisos = mutableListOf<EsquiMeteoAviso>()
        avisoGafas(abs, arr)?.let { avisos.add(it) }
        avisoCrema(abs, arr, tarjetaCielo)?.let { avisos.add(it) }
        avisoNieveDura(borreguiles, dia)?.let { avisos.add(it) }
        // nieva is true only for the "Nieva" card, not for "Puede nevar".
        avisoCadenas(pradollano, dia, cotaNieve, tarjetaCielo?.titulo == T.t("Nieva"))?.let { avisos.add(it) }
        // Fenómenos que menciona AEMET para ese mismo día.
        for (a in avisosAemet(if (aemet?.fecha == dia) textosAemet(aemet) else emptyList())) {
            avisos.add(EsquiMeteoAviso("aemet-$a", "exclamationmark.triangle.fill", T.f("AEMET avisa de %s", T.t(a))))
        }
        return EsquiMeteoHoy(
            dia,
            tarjetas,
            avisos,
            tira(abs, arr),
        )
    }

    // —— Lectura de las horas del servidor ————————————————————————————————————————————————————

    /** Convierte una hora del servidor en una hora de pistas (UV redondeado a entero). */
    fun horaPistas(x: EsquiMeteo.HoraServidor): EsquiMeteoHora = EsquiMeteoHora(
        fecha = x.t.toLong(),
        temp = x.temp,
        sensacion = x.sensacion,
        viento = x.viento,
        racha = x.racha,
        visibilidad = x.visibilidad,
        nubosidad = x.nubosidad,
        nubesBajas = x.nubesBajas,
        humedad = x.humedad,
        probPrecip = x.probPrecip,
        nieveCm = x.nieveCm,
        precipitacion = x.precipitacion ?: "none",
        condicion = x.condicion ?: "",
        uv = x.uv?.let { EsquiEstacionLogica.redondo(it).toInt() },
        lluviaMm = x.lluviaMm,
    )

    /**
     * Horas de cada sitio ya convertidas y ordenadas; `null` si no hay bloque de pistas
     * o Borreguiles no trae horas.
     */
    fun horasServidor(p: EsquiMeteo.PistasServidor?): Map<String, List<EsquiMeteoHora>>? {
        val sitios = p?.sitios ?: return null
        val out = sitios.mapValues { (_, hs) -> hs.map { horaPistas(it) }.sortedBy { it.fecha } }
        val borreguiles = out["borreguiles"]
        // Borreguiles must have hours, while other sites may be missing or empty.
        if (borreguiles.isNullOrEmpty()) return null
        return out
    }

    /** Paleta de las partes de un símbolo SF. Sin color propio, vuelve al color del semáforo. */
    fun paleta(sf: String, semaforo: EsquiMeteoSemaforo? = null): List<String> {
        // The grey is used when no semaphore is given.
        val sem = semaforo?.hex ?: "#64748B"
        return when (sf) {
            "sun.max.fill" -> listOf("#F59E0B")
            "sun.max.trianglebadge.exclamationmark" -> listOf("#F59E0B", "#DC2626")
            "cloud.sun.fill" -> listOf("#94A3B8", "#F59E0B")
            "cloud.fill" -> listOf("#94A3B8")
            "cloud.fog.fill" -> listOf("#94A3B8", "#64748B")
            "cloud.snow.fill" -> listOf("#94A3B8", "#3B82F6")
            "cloud.rain.fill", "cloud.drizzle.fill" -> listOf("#94A3B8", "#2563EB")
            "cloud.bolt.rain.fill" -> listOf("#94A3B8", "#F59E0B", "#2563EB")
            "snowflake" -> listOf("#3B82F6")
            "thermometer.snowflake" -> listOf(sem, "#3B82F6")
            "thermometer.medium" -> listOf(sem, sem)
            "wind" -> listOf(sem)
            "tornado" -> listOf(sem)
            "eyeglasses" -> listOf("#2563EB")
            "car.fill" -> listOf(EsquiMeteoSemaforo.AMARILLO.hex)
            "exclamationmark.triangle.fill" -> listOf("#FFFFFF", EsquiMeteoSemaforo.AMARILLO.hex)
            else -> listOf(sem)
        }
    }

    // —— Selector de día, elección y resumen ————————————————————————————————————————————————

    /** Título corto de un día en el selector: "Hoy" / "Mañana" / "Pasado" / día de la semana. */
    fun tituloSelector(d: String, hoy: String): String {
        if (d == hoy) return T.t("Hoy")
        val largo = tituloDia(d, hoy)                 // "Mañana" o "Vie 29"
        if (largo == T.t("Mañana")) return largo
        // This is "Pasado" when hoy is two days before d. An unparseable d is returned by
        // diaAnterior unchanged.
        if (diaAnterior(diaAnterior(d)) == hoy) return T.t("Pasado")
        return largo
    }

    /**
     * Opciones del selector: los tres primeros días (fecha, título) y, si hay más, la del
     * resumen de varios días.
     */
    fun opcionesDias(dias: List<String>, hoy: String): List<Pair<String, String>> {
        val pestañas = dias.take(3).map { d -> d to tituloSelector(d, hoy) }.toMutableList()
        // The summary tab appears only with more than three days, and its label is fixed whatever
        // the count.
        if (dias.size > 3) pestañas.add(RESUMEN to T.t("7 días"))
        return pestañas
    }

    /** Subtítulo del día: "Hoy · de 8 a 17 h" / "Pasado mañana · de 8 a 17 h". */
    fun subtituloDia(d: String, hoy: String): String {
        var lead = tituloSelector(d, hoy)
        if (lead == T.t("Pasado")) lead = T.t("Pasado mañana")
        return lead + T.t(" · de 8 a 17 h")
    }

    /**
     * Resumen de los próximos días (hasta [DIAS_MAXIMO]) con horario de apertura completo:
     * máxima y mínima, precipitación, viento, color e icono. Desde el día [DIAS_FIABLES] son orientativos.
     */
    fun resumen(
        borreguiles: List<EsquiMeteoHora>,
        veleta: List<EsquiMeteoHora>,
        hoy: String,
        extra: Map<String, EsquiMeteoPrecipExtra> = emptyMap(),
    ): List<EsquiMeteoDiaResumen> {
        val out = mutableListOf<EsquiMeteoDiaResumen>()
        for (d in dias(borreguiles, hoy)) {
            if (out.size >= DIAS_MAXIMO) break
            val abs = horasAbierta(borreguiles, d)
            // Days with fewer than HORAS_MINIMAS_DIA opening hours are skipped and do not count
            // towards DIAS_MAXIMO.
            if (abs.size < HORAS_MINIMAS_DIA) continue                 // solo días con casi todo el horario
            val arr = horasAbierta(veleta, d)
            // Max and min come from the whole Borreguiles day, while sensation and wind come from
            // opening hours at both sites.
            val hsDia = horas(borreguiles, d)          // el día entero, para las temperaturas
            val max = hsDia.mapNotNull { it.temp }.maxOrNull()
            val min = hsDia.mapNotNull { it.temp }.minOrNull()
            val todas = abs + arr
            val sensMin = todas.mapNotNull { sensacion(it) }.minOrNull()
            val vientoMax = todas.mapNotNull { it.viento }.maxOrNull()
            val rachaMax = todas.mapNotNull { racha(it) }.maxOrNull()
            val precip = precipDia(hsDia, extra[d])
            // Color: el más grave entre el de la sensación mínima y el de la racha máxima; sin dato, verde.
            var sem = sensMin?.let { colorFrio(it) } ?: EsquiMeteoSemaforo.VERDE
            if (rachaMax != null) {
                val vientoSem = colorViento(rachaMax)
                // On equal gravedad, the cold colour is kept.
                if (vientoSem.gravedad > sem.gravedad) sem = vientoSem
            }
            val predominante = EsquiMeteoEncabezado.predominante(abs) ?: "cloud.sun.fill"
            val sf = sfConPrecip(predominante, abs, precip, extra[d])
            out.add(
                EsquiMeteoDiaResumen(
                    d,
                    tituloDia(d, hoy),
                    sf,
                    max,
                    min,
                    precip.valor,
                    precip.esNieve,
                    vientoMax,
                    rachaMax,
                    sem,
                    out.size >= DIAS_FIABLES,
                    precip.prob,
                ),
            )
        }
        return out
    }

    /** Título del resumen: "Próximo día" o "Próximos N días". */
    fun tituloResumen(xs: List<EsquiMeteoDiaResumen>): String =
        if (xs.size == 1) T.t("Próximo día")
        else T.f("Próximos %d días", xs.size)

    /** Máxima y mínima de un día del resumen: "3 °C / −6 °C". */
    fun maxMinResumen(d: EsquiMeteoDiaResumen): String =
        EsquiMeteoEncabezado.grados(d.max) + " / " + EsquiMeteoEncabezado.grados(d.min)

    /**
     * Precipitación de un día del resumen: nieve en cm o lluvia en mm (con una décima por debajo
     * de 10 mm si no es entera); "–" sin nada.
     */
    fun precipitacionResumen(d: EsquiMeteoDiaResumen): String {
        // The "–" is also how accesibilidadResumen tells that there is nothing to read out.
        if (d.precipitacion < PRECIP_MIN_DIA) return "–"
        if (d.esNieve) return cm(d.precipitacion)
        val mm = EsquiEstacionLogica.redondo(d.precipitacion * 10) / 10.0
        // One decimal appears only below 10 mm and when the value is not whole. For example, 3.46
        // → 3.5 is shown with T.decimal.
        val n = if (mm >= 10 || mm == EsquiEstacionLogica.redondo(mm).toDouble()) EsquiEstacionLogica.redondo(mm).toString()
            else String.format(Locale.ROOT, "%.1f", mm).replace(".", T.decimal)
        return "$n mm"
    }

    /** Probabilidad de precipitación de un día del resumen, o `null` si es baja o no hay. */
    fun probResumen(d: EsquiMeteoDiaResumen): String? =
        porcentaje(d.prob)

    /** Descripción para accesibilidad de un día del resumen. */
    fun accesibilidadResumen(d: EsquiMeteoDiaResumen): String {
        val partes = mutableListOf(T.f("%s: máxima %s, mínima %s", d.titulo, EsquiMeteoEncabezado.grados(d.max), EsquiMeteoEncabezado.grados(d.min)))
        val precip = precipitacionResumen(d)
        if (precip != "–") partes.add(precip + T.t(if (d.esNieve) " de nieve" else " de lluvia"))
        probResumen(d)?.let { partes.add(T.f("probabilidad del %s", it)) }
        textoViento(d.viento, d.racha)?.let { partes.add(T.t("viento ") + it) }
        if (d.orientativo) partes.add(T.t("orientativo"))
        return partes.joinToString(", ")
    }

    /** Temperaturas mínima y máxima de un día, o `null` si no hay ninguna. */
    fun minMaxDia(hs: List<EsquiMeteoHora>, dia: String): Pair<Double, Double>? {
        // This does not dedupe, so repeated hours all count.
        val temps = hs.filter { dia(it.fecha) == dia }.mapNotNull { it.temp }
        if (temps.isEmpty()) return null
        return Pair(temps.min(), temps.max())
    }

    /** Día pintado, opciones del selector, fecha de hoy del servidor y, si se pidió, el resumen. */
    data class Eleccion(
        val hoy: EsquiMeteoHoy,
        val opciones: List<Pair<String, String>>,
        val hoyServidor: String,
        val resumen: List<EsquiMeteoDiaResumen>?,   // solo si se pidió el resumen
    )

    /**
     * Elige el día que se pinta (el pedido si está entre los tres primeros; si no, la jornada en curso
     * o el primero) y lo arma con el parte, AEMET, la cota de nieve y la precipitación de los modelos.
     * `null` sin pistas, sin horas en Borreguiles o sin datos para el día.
     */
    fun eleccion(d: EsquiMeteo, pistas: Map<String, List<EsquiMeteoHora>>?, diaElegido: String, ahora: Long): Eleccion? {
        if (pistas == null) return null
        val abs = pistas["borreguiles"] ?: return null
        /**
         * Without the server's date, the day of ahora is used.
         */
        val hoyServidor = d.hoy ?: dia(ahora)
        val list = dias(abs, hoyServidor)
        val primero = list.firstOrNull() ?: return null
        val opciones = opcionesDias(list, hoyServidor)

        val defecto = EsquiMeteoEncabezado.jornada(ahora)
        val elegido = when {
            // RESUMEN is never in list, so when the summary is asked for, the painted day is the
            // current jornada or the first day.
            diaElegido in list.take(3) -> diaElegido
            defecto in list.take(3) -> defecto
            else -> primero
        }

        // El parte de la estación solo vale para hoy.
        val parte = if (elegido == hoyServidor)
            parteViento(listOf(d.ahora?.estado, d.ahora?.apertura)) else null

        val aemetHoy = d.aemetMontana?.dias?.firstOrNull { it.fecha == elegido }
        val cotaRecorrido = d.dias.firstOrNull { it.fecha == elegido }?.cotaNieve
        val extra = precipExtra(d.precipDias["borreguiles"])
        val hoy = hoy(abs, pistas["veleta"].orEmpty(), pistas["pradollano"].orEmpty(), elegido, aemetHoy, parte, cotaRecorrido, extra[elegido])
            ?: return null

        val resumenDias = if (diaElegido == RESUMEN)
            /**
             * An empty summary becomes null.
             */
            resumen(abs, pistas["veleta"].orEmpty(), hoyServidor, extra).takeIf { it.isNotEmpty() }
        else null
        return Eleccion(hoy, opciones, hoyServidor, resumenDias)
    }

    /** Día cuyo aviso AEMET se muestra: el del día pintado; con el resumen, ninguno (`null`). */
    fun diaAemetElegido(x: Eleccion?, hoy: String?, ahora: Long): String? =
        if (x == null) hoy ?: dia(ahora)
        else if (x.resumen != null) null
        else x.hoy.dia

    // —— Precipitación del día ————————————————————————————————————————————————————————————————

    /** Nieve (cm) y lluvia (mm) de una hora, sin negativos. */
    fun reparto(h: EsquiMeteoHora): Pair<Double, Double> =
        Pair(maxOf(0.0, h.nieveCm ?: 0.0), maxOf(0.0, h.lluviaMm ?: 0.0))

    /**
     * Probabilidad de que al menos una hora tenga precipitación, contando solo las horas con
     * probabilidad de al menos [PROB_HORA_MIN]. `null` sin datos.
     */
    fun probHoras(hs: List<EsquiMeteoHora>): Double? {
        val ps = hs.mapNotNull { it.probPrecip }
        if (ps.isEmpty()) return null
        var noOcurre = 1.0
        // Hours are treated as independent. With 0.5, 0.2 and 0.05, the last is skipped and the
        // day gets 1 − 0.5 × 0.8 = 0.6. Values above 1 are clamped so a factor never goes
        // negative. If every hour is below PROB_HORA_MIN the result is 0.0, not null.
        for (p in ps) if (p >= PROB_HORA_MIN) noOcurre *= 1 - minOf(1.0, p)
        return 1 - noOcurre
    }

    /**
     * Precipitación de un día: la mayor entre la suma por horas y la de los modelos, con su tipo
     * (nieve o lluvia), y la mayor probabilidad entre las horas y los modelos.
     */
    fun precipDia(hs: List<EsquiMeteoHora>, extra: EsquiMeteoPrecipExtra?): EsquiMeteoPrecipDia {
        // Snow (cm) and rain (mm) are summed separately over the hours. Snow wins a tie once it
        // reaches PRECIP_MIN_DIA. With no precipitation at all the value is 0.0 and esNieve stays
        // true.
        val obs = hs.fold(0.0 to 0.0) { (ni, ll), h -> (ni + reparto(h).first) to (ll + reparto(h).second) }
        var esNieve = obs.first >= PRECIP_MIN_DIA && obs.first >= obs.second
        var valor = when {
            esNieve -> obs.first
            obs.second >= PRECIP_MIN_DIA -> { esNieve = false; obs.second }
            else -> { esNieve = true; 0.0 }
        }
        extra?.let {
            val ni = it.nieveCmModelos ?: 0.0
            val ll = it.lluviaMmModelos ?: 0.0
            val mejorNieve = ni >= ll
            val modelo = if (mejorNieve) ni else ll
            // The model figure replaces the hourly one only when it reaches PRECIP_MIN_DIA and is
            // strictly larger. Its own type then replaces esNieve, with snow winning a tie between
            // nieveCmModelos and lluviaMmModelos.
            if (modelo >= PRECIP_MIN_DIA && modelo > valor) {
                valor = modelo
                esNieve = mejorNieve
            }
        }
        // The probability is the larger of the hourly estimate and the model one, independent of
        // which amount won above.
        val prob = listOfNotNull(probHoras(hs), extra?.probModelos).maxOrNull()
        return EsquiMeteoPrecipDia(prob, valor, esNieve)
    }

    /**
     * ¿La precipitación será nieve? Manda la cota de AEMET si la hay; si no, el tipo de la
     * precipitación del día; sin precipitación, que la máxima no pase de 1 °C.
     */
    fun seraNieve(hs: List<EsquiMeteoHora>, p: EsquiMeteoPrecipDia, extra: EsquiMeteoPrecipExtra?): Boolean {
        val cota = extra?.cotaAemet
        // A cota at or below COTA_BORREGUILES means snow and takes precedence over the amounts.
        // With no temps, 99 is used so the answer is false.
        if (cota != null) return cota <= COTA_BORREGUILES
        if (p.valor >= PRECIP_MIN_DIA) return p.esNieve
        val maxT = hs.mapNotNull { it.temp }.maxOrNull() ?: 99.0
        return maxT <= 1.0
    }

    /** Probabilidad redondeada de 5 en 5 ("35 %"), o `null` si falta o es menor que [PROB_MOSTRAR]. */
    fun porcentaje(p: Double?): String? {
        if (p == null || p < PROB_MOSTRAR) return null
        // Rounds to the nearest 5 %: 0.33 × 20 = 6.6 → 7 → "35 %". The clamp caps the text at 100
        // %.
        val pct = Math.round(minOf(1.0, p) * 20).toInt() * 5
        return T.f("%d %%", pct)
    }

    /**
     * Icono del día con la precipitación: si ya es de niebla, nieve o lluvia se queda; si la
     * precipitación es probable o abundante, nieve o lluvia según [seraNieve].
     */
    fun sfConPrecip(sf: String, horas: List<EsquiMeteoHora>, p: EsquiMeteoPrecipDia, extra: EsquiMeteoPrecipExtra?): String {
        if (sf in setOf("cloud.fog.fill", "cloud.snow.fill", "cloud.rain.fill")) return sf
        // && binds tighter than ||, so the condition is (probable and at least PRECIP_MIN_DIA) or
        // at least PRECIP_ICONO_DIA on its own.
        return if ((p.prob ?: 0.0) >= PROB_CIELO && p.valor >= PRECIP_MIN_DIA || p.valor >= PRECIP_ICONO_DIA) {
            if (seraNieve(horas, p, extra)) "cloud.snow.fill" else "cloud.rain.fill"
        } else sf
    }

    /**
     * Tarjeta de posible precipitación: cuando la probabilidad llega a [PROB_CIELO] o AEMET la
     * prevé. "Puede nevar" o "Posibles chubascos" con la probabilidad y, si nieva, la cota de AEMET.
     */
    fun tarjetaPosible(abajo: List<EsquiMeteoHora>, arriba: List<EsquiMeteoHora>, dia: EsquiMeteoPrecipDia?, extra: EsquiMeteoPrecipExtra?): EsquiMeteoTarjeta? {
        // Without day data, the values are zero amount, no probability and the snow type.
        val p = dia ?: EsquiMeteoPrecipDia(null, 0.0, true)
        val citado = (p.prob ?: 0.0) >= PROB_CIELO
        val orientativo = extra?.aemet == true
        if (!citado && !orientativo) return null
        val nieve = seraNieve(if (arriba.isNotEmpty()) abajo + arriba else abajo, p, extra)

        val conviene = mutableListOf<String>()
        if (citado) porcentaje(p.prob)?.let { conviene.add(T.f("Probabilidad del %s", it)) }
        if (nieve) {
            extra?.cotaAemet?.let { conviene.add(T.f("nieve desde %s m", miles(it))) }
        }
        // This fallback is reached only when the card comes from AEMET alone and there is no cota
        // to show. A citado probability is always at least PROB_MOSTRAR.
        if (conviene.isEmpty()) conviene.add(T.t("Lo prevé AEMET"))
        val pie = primeraMayuscula(conviene.joinToString(" · "))
        return if (nieve) {
            EsquiMeteoTarjeta("cielo", EsquiMeteoSemaforo.AZUL, "cloud.snow.fill", T.t("Puede nevar"), pie)
        } else {
            EsquiMeteoTarjeta("cielo", EsquiMeteoSemaforo.AMARILLO, "cloud.rain.fill", T.t("Posibles chubascos"), pie)
        }
    }

    /** Número redondeado con separador de miles del idioma ("2.580"). */
    fun miles(x: Double): String {
        var n = Math.round(x).toInt()
        if (n < 1000) return "$n"
        val m = n / 1000
        // The remainder is padded so that 2005 shows as "2", T.miles, "005". Values below 1000,
        // including negatives, are returned as they are.
        var resto = (n % 1000).toString().padStart(3, '0')
        return "$m${T.miles}$resto"
    }

    // —— Precipitación de los modelos ——————————————————————————————————————————————————————————

    /**
     * Traduce la precipitación por días del servidor a un mapa `fecha → datos`. Las cifras de
     * los modelos solo entran si hubo algún modelo; lo de AEMET entra siempre.
     */
    fun precipExtra(servidor: List<EsquiMeteo.PrecipDiaServidor>?): Map<String, EsquiMeteoPrecipExtra> =
        (servidor ?: emptyList()).associate { p ->
            val m = p.modelos > 0
            // Model figures are null when no model contributed. The AEMET flag and cota always
            // pass through. For a repeated dia, the last entry wins.
            p.dia to EsquiMeteoPrecipExtra(
                p.dia,
                if (m) p.prob else null,
                if (m) p.mm else null,
                if (m) p.nieveCm else null,
                if (m) p.lluviaMm else null,
                p.aemet,
                p.aemetCotaNieve,
            )
        }
}
