package com.belradex.fitxo

/**
 * Frases del entrenador para los avisos del GPS (km, ruta, pausa, ritmo). Las frases se
 * **devuelven** como String. Puras y pasivas: solo componen la línea (nada de TTS, nada de estado).
 */
object HablaGps {

    /** "1 segundo" | "N segundos" etc. [es]/[ing] = (singular, plural). */
    private fun cuenta(n: Int, en: Boolean, es: Pair<String, String>, ing: Pair<String, String>): String {
        val (sg, pl) = if (en) ing else es
        // Only exactly 1 takes the singular; 0 and negatives take the plural, e.g. "0 segundos".
        return if (n == 1) "1 $sg" else "$n $pl"
    }

    fun segundos(n: Int, en: Boolean) = cuenta(n, en, "segundo" to "segundos", "second" to "seconds")
    fun minutos(n: Int, en: Boolean) = cuenta(n, en, "minuto" to "minutos", "minute" to "minutes")
    fun horas(n: Int, en: Boolean) = cuenta(n, en, "hora" to "horas", "hour" to "hours")

    /** Avisos de estado: inicio, pausa automática y reanudación. */
    fun empezamos(en: Boolean) = t(en, "Empezamos.", "Let's go.")
    fun pausaAutomatica(en: Boolean) = t(en, "Pausa automática.", "Auto-paused.")
    fun seguimos(en: Boolean) = t(en, "Seguimos.", "Resuming.")

    /** "N horas [M minutos] [S]", "N minutos [S]" o "N segundos" (S 0-59). */
    fun tiempo(s0: Int, en: Boolean): String {
        // Negatives are clamped, so -5 reads "0 segundos".
        val s = s0.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return when {
            h > 0 -> buildString {
                append(horas(h, en))
                if (m > 0) append(" ").append(minutos(m, en))
                // The seconds go in as a bare number: 3725 gives "1 hora 2 minutos 5", and 3605
                // gives "1 hora 5".
                if (sec > 0) append(" ").append(sec)   // "N horas M minutos S"
            }
            // Under a minute: 45 gives "45 segundos". 90 gives "1 minuto 30".
            m == 0 -> segundos(sec, en)
            else -> minutos(m, en) + (if (sec > 0) " $sec" else "")
        }
    }

    /** Tiempo total para avisar al terminar: "2 horas 15 minutos", "5 minutos", "30 segundos". */
    fun tiempoSalida(s: Int, en: Boolean): String {
        // This has no clamp. With a negative s, every part is ≤ 0, because Kotlin's % keeps the
        // dividend's sign, so the result is "0 segundos".
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        val partes = buildList {
            if (h > 0) add(horas(h, en))
            if (m > 0) add(minutos(m, en))
            // Los segundos solo si no hay horas.
            if (sec > 0 && h == 0) add(segundos(sec, en))
        }
        // 8130 gives "2 horas 15 minutos", with the 30 s dropped because there are hours. 0 gives
        // "0 segundos".
        return if (partes.isEmpty()) segundos(0, en) else partes.joinToString(" ")
    }

    private fun unidadMayuscula(u: UnidadesGps, en: Boolean) =
        if (u.millas) t(en, "Milla", "Mile") else t(en, "Kilómetro", "Kilometer")

    private fun unidad(u: UnidadesGps, en: Boolean) =
        if (u.millas) t(en, "milla", "mile") else t(en, "kilómetro", "kilometer")

    private fun velocidad(u: UnidadesGps, en: Boolean) =
        if (u.millas) t(en, "millas por hora", "miles per hour") else t(en, "kilómetros por hora", "kilometers per hour")

    /** Aviso de unidad recorrida: "Kilómetro 5. Ritmo 5 minutos 30." | "Mile 8. Pace X per mile." */
    fun kmRitmo(n: Int, s: Int, u: UnidadesGps, en: Boolean): String {
        // Holds the capitalised unit word. Only English adds "per mile" or "per kilometer" after
        // the time.
        val cadence = unidadMayuscula(u, en)
        return if (en) {
            "$cadence $n. Pace ${tiempo(s, true)} per ${unidad(u, en)}."
        } else {
            "$cadence $n. Ritmo ${tiempo(s, false)}."
        }
    }

    /** Un decimal, sin ".0" y en castellano con "coma": "3 coma 2", "5" | "3.2". */
    fun decimal(v: Double, en: Boolean): String {
        // Locale.US keeps the separator as '.', whatever the device locale, so the replace below
        // always finds it. 3.0 becomes "3" and 3.24 becomes "3 coma 2".
        val s = String.format(java.util.Locale.US, "%.1f", v).removeSuffix(".0")
        return if (en) s else s.replace(".", " coma ")
    }

    /** Aviso de velocidad por unidad: "Kilómetro 5. 3 coma 2 kilómetros por hora." | "Mile 8. 3.2 miles per hour." */
    fun kmVelocidad(n: Int, kmh: Double, u: UnidadesGps, en: Boolean): String {
        return "${unidadMayuscula(u, en)} $n. ${decimal(kmh, en)} ${velocidad(u, en)}."
    }

    /** "3 segundos más rápido que el anterior" | "... más lento que el anterior" | "Igual..." */
    fun comparacion(d: Int, en: Boolean): String = when {
        d == 0 -> t(en, "Igual que el anterior", "Same as the last one")
        // Sign rule: a positive d means faster and a negative d means slower, and the magnitude is
        // spoken without a sign.
        d > 0 -> t(en, "${segundos(d, en)} más rápido que el anterior", "${segundos(d, en)} faster than the last one")
        else -> t(en, "${segundos(-d, en)} más lento que el anterior", "${segundos(-d, en)} slower than the last one")
    }

    /** Distancia recorrida en tu unidad, con un decimal: "1,5 kilómetros", "300 metros" | "3.2 miles", "200 feet". */
    fun recorrido(m: Double, u: UnidadesGps, en: Boolean): String {
        if (u.millas) {
            val millas = u.distanciaEn(m)
            // Under 0.1 miles the figure switches to feet, taken from u.desnivelEn and truncated.
            if (millas < 0.1) {
                val pies = u.desnivelEn(m).toInt()
                return if (en) "$pies feet" else "$pies pies"
            }
            val t = String.format(java.util.Locale.US, "%.1f", millas)
            // Spanish takes a written comma here ("1,5"), not the spoken " coma " used by decimal,
            // and ".0" is kept: "3,0 millas".
            return if (en) "$t miles" else "${t.replace('.', ',')} millas"
        }
        val km = m / 1000.0
        // Below 1 km, metres are truncated (999.9 gives "999 metros"). 1000 m gives "1.0
        // kilometers".
        if (km < 1.0) return if (en) "${m.toInt()} meters" else "${m.toInt()} metros"
        val t = String.format(java.util.Locale.US, "%.1f", km)
        return if (en) "$t kilometers" else "${t.replace('.', ',')} kilómetros"
    }

    /** Resumen final: "Recorrido terminado. [distancia] en [tiempo]." */
    fun recorridoTerminado(m: Double, s: Int, u: UnidadesGps, en: Boolean): String =
        t(en, "Recorrido terminado. ${recorrido(m, u, en)} en ${tiempoSalida(s, en)}.", "Workout finished. ${recorrido(m, u, en)} in ${tiempoSalida(s, en)}.")

    private fun t(en: Boolean, es: String, ing: String) = if (en) ing else es
}
