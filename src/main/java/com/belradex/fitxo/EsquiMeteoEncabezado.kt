package com.belradex.fitxo

import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Lógica de la cabecera meteo de la estación (grid Borreguiles): título, icono, min/máx,
 * precipitación, viento y partículas de la animación.
 */
object EsquiMeteoEncabezado {
    /** Racha (km/h) a partir de la cual se anima el viento. */
    const val RACHA_VIENTO = 40.0

    private val textos = EsquiEstacionTextos
    private val pistas = EsquiMeteoPistas

    /** "abierta": 08:00–17:00. */
    fun enHorario(ahora: Long): Boolean {
        val hora = pistas.hora(ahora)
        // The range 8..16 covers 08:00 through 16:59, so the slopes count as closed from 17:00 on.
        return hora in 8..16
    }

    /**
     * En horario, el tiempo actual; fuera, el resumen de hoy o de mañana (tras las 17).
     * null si no hay datos.
     */
    fun tiempo(hs: List<EsquiMeteoHora>, ahora: Long): EsquiMeteoTiempo? {
        if (hs.isEmpty()) return null
        var s = pistas.dia(ahora)
        if (enHorario(ahora)) {
            val horas = pistas.horasAbierta(hs, s)
            // If no hourly slot contains ahora, fall back to the first open hour of the day.
            // Return null only when the day has no open hours at all.
            val actual = actual(hs, ahora) ?: horas.firstOrNull() ?: return null
            val sf = pistas.sfCielo(actual)
            return EsquiMeteoTiempo(titulo = null, sf = sf, temp = actual.temp, max = horas.mapNotNull { it.temp }.maxOrNull(), min = horas.mapNotNull { it.temp }.minOrNull())
        }
        // Después de las 17 pasamos al día siguiente; el icono es el de las 13:00 (o la primera hora).
        var titulo = textos.t("Hoy")
        if (pistas.hora(ahora) >= 17) {
            // Times are in seconds: 86400 is one day here, and 3600 is one hourly slot in
            // actual().
            s = pistas.dia(ahora + 86400)
            titulo = textos.t("Mañana")
        }
        val horas = pistas.horasAbierta(hs, s)
        if (horas.isEmpty()) return null
        // If several entries share the 13:00 hour, the last one wins. Without any 13:00 entry, the
        // icon comes from the first open hour.
        val hora13 = horas.lastOrNull { pistas.hora(it.fecha) == 13 } ?: horas[0]
        val sf = pistas.sfCielo(hora13)
        return EsquiMeteoTiempo(titulo = titulo, sf = sf, temp = null, max = horas.mapNotNull { it.temp }.maxOrNull(), min = horas.mapNotNull { it.temp }.minOrNull())
    }

    private fun actual(hs: List<EsquiMeteoHora>, ahora: Long): EsquiMeteoHora? =
        hs.firstOrNull { it.fecha <= ahora && ahora < it.fecha + 3600 }

    /** "−7°": negativos con el signo menos tipográfico (U+2212). */
    fun gradosT(t: Double): String {
        var redondo = EsquiEstacionLogica.redondo(t)
        // Negate the value so the typographic minus replaces the ASCII hyphen that toString would
        // emit. For example, −7 becomes "−7°".
        val prefijo = if (redondo < 0) { redondo = -redondo; "\u2212" } else ""
        return "$prefijo$redondo°"
    }

    /** "máx 2 · mín −7" desde los valores del día, o null si no hay ninguno. */
    fun maxMin(t: EsquiMeteoTiempo): String? {
        val max = t.max
        val min = t.min
        val partes = listOfNotNull(
            max?.let { textos.f("máx %s", gradosT(it)) },
            min?.let { textos.f("mín %s", gradosT(it)) },
        )
        return if (partes.isEmpty()) null else partes.joinToString(" · ")
    }

    /** Fecha a mostrar por defecto en la hoja meteo: tras las 17 → mañana. */
    fun jornada(ahora: Long): String = pistas.dia(if (pistas.hora(ahora) >= 17) ahora + 86400 else ahora)

    /** En la ventana oscura (19:00–08:00) pintamos la escena de noche. */
    fun esNoche(ahora: Long): Boolean {
        val hora = pistas.hora(ahora)
        return hora < 8 || hora >= 19
    }

    /** El fondo del encabezado lo pinta el tiempo. */
    fun fondo(sf: String, noche: Boolean): EsquiMeteoFondo = when {
        noche -> EsquiMeteoFondo.NOCHE
        sf == "cloud.rain.fill" -> EsquiMeteoFondo.LLUVIA
        sf == "cloud.fill" -> EsquiMeteoFondo.NUBES
        sf == "cloud.snow.fill" -> EsquiMeteoFondo.NIEVE
        sf == "cloud.fog.fill" -> EsquiMeteoFondo.NUBES
        else -> EsquiMeteoFondo.DESPEJADO
    }

    /** Icono predominante: el más frecuente; en empate manda la severidad (fog > snow > rain > cloud > sun). */
    fun predominante(hs: List<EsquiMeteoHora>): String? {
        val prioridad = listOf("cloud.fog.fill", "cloud.snow.fill", "cloud.rain.fill", "cloud.fill", "cloud.sun.fill", "sun.max.fill")
        val cuenta = hs.groupingBy { pistas.sfCielo(it) }.eachCount()
        var mejor: String? = null
        var mejorN = 0
        // Walk the list in severity order with a strict >, so a tie keeps the earlier, more severe
        // icon. With 3 fog and 3 sun, the result is fog. Icons outside the list never win, and
        // null means no hour matched.
        for (sf in prioridad) {
            val n = cuenta[sf] ?: 0
            if (n > mejorN) { mejorN = n; mejor = sf }
        }
        return mejor
    }

    /** Precipitación de las horas [hs] (con el dato [extra] si lo hay) y si es nieve. */
    fun precipitacion(hs: List<EsquiMeteoHora>, extra: EsquiMeteoPrecipExtra? = null): Pair<Double, Boolean> {
        val dia = pistas.precipDia(hs, extra)
        return dia.valor to dia.esNieve
    }

    /**
     * Construcción del encabezado para la fecha [dia]. Dentro de la ventana (08–17) muestra el tiempo
     * "ahora"; fuera, el icono predominante y min/máx del día (o el día siguiente tras las 17). [extra]
     * aporta la precipitación por fecha.
     */
    fun encabezado(
        borreguiles: List<EsquiMeteoHora>,
        dia: String? = null,
        ahora: Long,
        extra: Map<String, EsquiMeteoPrecipExtra> = emptyMap(),
    ): EsquiMeteoCabecera? {
        val jornada = jornada(ahora)
        val sel = if (dia.isNullOrEmpty()) jornada else dia
        val hoy = pistas.dia(ahora)

        // Hoy y dentro de la ventana (08–17): muestra el tiempo "ahora".
        val deHoy = pistas.horasAbierta(borreguiles, sel)
        // When tiempo() returns null, fall through and build the day summary instead of "Ahora".
        if (sel == hoy && enHorario(ahora)) {
            val tAhora = tiempo(borreguiles, ahora)
            if (tAhora != null) {
                val horaActual = actual(borreguiles, ahora)
                // Only the current hour counts toward precipitation here, and extra is not
                // applied.
                val precipAhora = precipitacion(listOfNotNull(horaActual))
                return EsquiMeteoCabecera(
                    textos.t("Ahora"),
                    tAhora.sf,
                    tAhora.temp,
                    null,
                    horaActual?.let { pistas.sensacion(it) },
                    true,
                    precipAhora.first,
                    precipAhora.second,
                    horaActual?.viento,
                    horaActual?.racha,
                    fondo(tAhora.sf, false),
                )
            }
        }

        // Para la jornada se usa el resumen de `tiempo`; para otro día, el resumen de sus horas.
        val tDia = if (sel == jornada) tiempo(borreguiles, ahora) else null

        // deHoy was filtered for sel before the "Ahora" branch, so it can be reused here.
        val horas = deHoy   // ya en sel y ventana 08–17 (horasAbierta arriba)
        if (horas.isEmpty()) return null
        val sf = tDia?.sf ?: predominante(horas) ?: return null
        var maxima = horas.mapNotNull { it.temp }.maxOrNull()
        var minima = horas.mapNotNull { it.temp }.minOrNull()
        val sens = horas.mapNotNull { pistas.sensacion(it) }.minOrNull()
        val viento = horas.mapNotNull { it.viento }.maxOrNull()
        val racha = horas.mapNotNull { it.racha }.maxOrNull()
        // Precipitation uses pistas.horas for sel rather than the open-window hours, plus extra
        // for that date.
        val precip = precipitacion(pistas.horas(borreguiles, sel), extra[sel])
        val titulo = tDia?.titulo ?: if (sel == hoy) textos.t("Hoy") else pistas.tituloDia(sel, hoy)
        // Min/max from tiempo() take precedence over the values computed from the hours.
        tDia?.max?.let { maxima = it }
        tDia?.min?.let { minima = it }
        // The night scene applies only to the default day. Any other selected day is painted with
        // its weather.
        val noche = (sel == jornada) && esNoche(ahora)
        return EsquiMeteoCabecera(titulo, sf, maxima, minima, sens, false, precip.first, precip.second, viento, racha, fondo(sf, noche))
    }

    /** "−7°" o "–" (guion) si no hay dato. */
    fun grados(t: Double?): String = if (t == null) "–" else gradosT(t)

    /** Línea pequeña bajo el nombre: a la hora, la sensación; en un día, "mín X · sensación Y". */
    fun lineaPequena(e: EsquiMeteoCabecera): String {
        // Without a sensación value, show the big temperature instead.
        if (e.esAhora) return textos.f("Borreguiles · sensación %s", grados(e.sensacion ?: e.grande))
        var texto = textos.f("Borreguiles · mín %s", grados(e.minima))
        e.sensacion?.let { texto += textos.f(" · sensación %s", grados(it)) }
        return texto
    }

    /**
     * Bloque de PRECIPITACIÓN: lluvia (mm) o nieve (cm). Un decimal si es < 10, si no entero.
     * Si redondea a 0 pero hubo algo de precipitación, se muestra "0,1" (escasa, no nula).
     */
    fun bloquePrecipitacion(e: EsquiMeteoCabecera): Triple<String, String, String> {
        // Negative amounts are clamped to 0.
        val mm = max(0.0, e.precipitacion)
        val ajustada: Double
        if (mm < 10) {
            // Keep one decimal: round 10·mm to a whole number, then divide by 10.
            ajustada = EsquiEstacionLogica.redondo(10 * mm) / 10.0
        } else {
            ajustada = EsquiEstacionLogica.redondo(mm).toDouble()
        }
        // Whole values drop the decimal, so 2.0 prints as "2".
        var valor = if (ajustada == floor(ajustada)) {
            ajustada.toLong().toString()
        } else {
            // Locale.ROOT guarantees a '.' for replace to swap with the local separator.
            String.format(Locale.ROOT, "%.1f", ajustada).replace(".", textos.decimal)
        }
        // A nonzero amount that rounds to 0 still shows "0,1" with the local separator, not "0".
        if (mm > 0 && ajustada == 0.0) valor = "0${textos.decimal}1"
        return if (e.esNieve) Triple("snowflake", "$valor cm", textos.t("Nieve"))
        else Triple("drop.fill", "$valor mm", textos.t("Lluvia"))
    }

    /** Bloque VIENTO: texto de viento y racha, o "–". */
    fun bloqueViento(e: EsquiMeteoCabecera): Triple<String, String, String> {
        val texto = pistas.textoViento(e.viento, e.racha)
        return Triple("wind", texto ?: "–", textos.t("Viento"))
    }

    fun miniViento(e: EsquiMeteoCabecera): Triple<String, String, String> {
        val base = bloqueViento(e)
        // The unit moves into the label, so it is stripped from the value.
        return Triple("wind", base.second.replace(" km/h", ""), textos.t("Viento km/h"))
    }

    /** Efecto animado de la tarjeta según el tiempo y el viento. */
    fun animacion(sf: String, racha: Double? = null): EsquiMeteoAnimacion {
        // La precipitación del icono manda sobre el viento.
        when (sf) {
            "snowflake", "cloud.snow.fill" -> return EsquiMeteoAnimacion.NIEVE
            "cloud.drizzle.fill", "cloud.rain.fill", "cloud.bolt.rain.fill" -> return EsquiMeteoAnimacion.LLUVIA
            "cloud.fog.fill" -> return EsquiMeteoAnimacion.NIEBLA
        }
        // Cielo despejado: sol, o viento si la racha es fuerte.
        if (sf == "sun.max.fill" || sf == "cloud.sun.fill") {
            return if (racha != null && racha >= RACHA_VIENTO) EsquiMeteoAnimacion.VIENTO else EsquiMeteoAnimacion.SOL
        }
        // Resto: viento si la racha es fuerte, si no ninguna.
        if (racha != null && racha >= RACHA_VIENTO) return EsquiMeteoAnimacion.VIENTO
        return EsquiMeteoAnimacion.NINGUNA
    }

    /** Cadencia del reloj (s): SOL cada 0,05 s, el resto a 30 fps. */
    fun intervalo(t: EsquiMeteoAnimacion): Double =
        if (t == EsquiMeteoAnimacion.SOL) 0.05 else 1.0 / 30.0

    /* ===== partículas: seeded por índice (t en segundos) ===== */

    fun semilla(i: Int, canal: Int): Double {
        // Taking the fractional part gives a repeatable pseudo-random value in [0, 1) for each
        // particle index and channel, even when x is negative.
        val x = sin(i * 12.9898 + canal * 78.233) * 43758.5453
        return x - floor(x)
    }

    fun resto(a: Double, m: Double): Double {
        // Guards against % 0. Negative remainders are shifted into [0, m), so resto(−3, 10) = 7.
        if (m <= 0) return 0.0
        val r = a % m
        return if (r < 0) r + m else r
    }

    fun copos(t: Double, ancho: Double, alto: Double, n: Int = 22): List<EsquiMeteoParticula> =
        (0 until n).map { k ->
            val vel = 9 + semilla(k, 1) * 9
            // y wraps over alto+10 and is shifted by −5, staying in [−5, alto+5). Flakes therefore
            // enter and leave off the card, falling at 9–18 units per second.
            val y = resto(semilla(k, 2) * (alto + 10) + vel * t, alto + 10) - 5
            val fase = 0.8 * t + semilla(k, 4) * 6.28
            // A sideways sway of ±6, wrapped horizontally.
            val x = resto(semilla(k, 3) * ancho + 6 * sin(fase), ancho)
            EsquiMeteoParticula(x, y, 1.2 + semilla(k, 5) * 1.6, 0.45 + semilla(k, 6) * 0.4)
        }

    fun gotas(t: Double, ancho: Double, alto: Double, n: Int = 26): List<EsquiMeteoParticula> =
        (0 until n).map { k ->
            val vel = 90 + 50 * semilla(k, 1)
            // y stays in [−10, alto+10) at 90–140 units per second.
            val y = resto(semilla(k, 2) * (alto + 20) + vel * t, alto + 20) - 10
            EsquiMeteoParticula(semilla(k, 3) * ancho, y, 6 + 5 * semilla(k, 4), 0.25 + semilla(k, 5) * 0.3)
        }

    fun bandasNiebla(t: Double, ancho: Double, alto: Double): List<EsquiMeteoParticula> =
        (0 until 4).map { k ->
            val x = ancho * (0.5 + 0.18 * sin(0.25 * t + 1.7 * k))
            // The four bands sit at 0.30, 0.47, 0.64 and 0.81 of alto.
            EsquiMeteoParticula(x, alto * (0.3 + k * 0.17), ancho * (0.55 + semilla(k, 1) * 0.15), 0.1 + semilla(k, 2) * 0.06)
        }

    /** Hebras horizontales de viento que cruzan la tarjeta, con opacidad máxima a media pasada. */
    fun lineasViento(t: Double, ancho: Double, alto: Double, n: Int = 7): List<EsquiMeteoParticula> =
        (0 until n).map { k ->
            val vel = 60 + 40 * semilla(k, 1)
            val ancha = 24 + 22 * semilla(k, 2)
            // x stays in [−ancha, ancho), so each streak enters fully from the left edge.
            val x = resto(semilla(k, 3) * (ancho + ancha) + vel * t, ancho + ancha) - ancha
            // At least 1, to avoid dividing by zero on a zero-width card.
            val filas = max(1.0, ancho + ancha)
            // onda runs from 0 to 1 across the pass, and sin(onda·π) peaks at 0.35 opacity midway.
            val onda = max(0.0, min(1.0, (x + ancha) / filas))
            EsquiMeteoParticula(x, alto * (0.15 + semilla(k, 4) * 0.7), ancha, sin(onda * Math.PI) * 0.35)
        }

    /**
     * Rotation advances 9° per second, wrapping at 360. Scale pulses ±6% with a 4 s period.
     */
    fun rayos(t: Double): Pair<Double, Double> =
        resto(9 * t, 360.0) to (1.0 + sin(t * 2 * Math.PI / 4) * 0.06)
}
