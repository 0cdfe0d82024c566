/*
 * Turns workout and interval events into spoken Spanish or English sentences: interval names,
 * countdowns, heart-rate zone phrases, pace feedback, and halfway and finish messages.
 * minutosYSegundos and duracion build time phrases on top of HablaGps. distancia converts
 * kilometres into the user's unit through UnidadesGps, and HablaGuia.largoHablado also calls it.
 * As in HablaGuia, every text passes through a private `t` that picks the wording by the `en`
 * flag.
 */
package com.belradex.fitxo

/** Conversión plana a prosa hablable. */
object HablaTramos {

    fun minutosYSegundos(s: Int, en: Boolean): String {
        // Example: s = 95 gives 1 min and 35 s, joined with "y" or "and". Whole minutes drop the
        // seconds part, and anything under a minute drops the minutes part.
        val min = s / 60; val seg = s % 60
        return if (min == 0) HablaGps.segundos(seg, en)
        else if (seg == 0) HablaGps.minutos(min, en)
        else HablaGps.minutos(min, en) + " " + t(en, "y", "and") + " " + HablaGps.segundos(seg, en)
    }

    fun metros(n: Int, en: Boolean) = t(en, "$n metros", "$n meters")

    fun tramo(tipo: String, en: Boolean) = TipoTramo.nombre(tipo, en)

    /** El nombre del tramo en imperativo. */
    fun tramoGuiado(tipo: String, en: Boolean): String = (if (en) mapOf(
        "correr" to "Run", "rapido" to "Fast", "andar" to "Walk", "suave" to "Easy",
        "calentar" to "Warm up walking", "enfriar" to "Cool down walking", "trotar" to "Jog"
    ) else mapOf(
        "correr" to "Corre", "rapido" to "Rápido", "andar" to "Camina", "suave" to "Suave",
        "calentar" to "Calienta andando", "enfriar" to "Enfría andando", "trotar" to "Trota"
    ))[tipo] ?: tipo

    /**
     * Returns tramoGuiado unchanged, and tramoGuiado speaks a tipo missing from its map as the raw
     * string.
     */
    fun nombreGuia(tipo: String, en: Boolean) = tramoGuiado(tipo, en)

    /**
     * The leading space lets this phrase follow another sentence directly; ultimoDelante's
     * trailing space lets it come before one.
     */
    fun ultimoTramo(en: Boolean) = t(en, " Último tramo.", " Last interval.")
    fun ultimoDelante(en: Boolean) = t(en, "Último. ", "Last one. ")
    fun empezamosGuiado(en: Boolean) = t(en, "Empezamos el entreno guiado.", "Starting your guided workout.")

    /** Aviso para los segundos que quedan; null si en esa marca no toca avisar. */
    fun avisoTiempoGuiado(q: Int, en: Boolean): String? = when (q) {
        // Only these exact seconds-left marks produce a warning. Any other value, such as 90 or 0,
        // returns null.
        120 -> t(en, "Quedan 2 minutos.", "2 minutes left.")
        60 -> t(en, "Último minuto.", "Last minute.")
        30 -> t(en, "30 segundos.", "30 seconds.")
        10 -> t(en, "Diez segundos.", "Ten seconds.")
        3 -> t(en, "Tres.", "Three.")
        2 -> t(en, "Dos.", "Two.")
        1 -> t(en, "Uno.", "One.")
        else -> null
    }

    /**
     * Unlike avisoTiempoGuiado, this never returns null and has no trailing period. The value 10
     * and every unlisted mark fall through to minutosYSegundos, so 90 is spoken as 1 minute and 30
     * seconds.
     */
    fun avisoTiempo(marca: Int, en: Boolean): String = when (marca) {
        120 -> t(en, "Quedan 2 minutos", "2 minutes left")
        60 -> t(en, "Último minuto", "Last minute")
        30 -> t(en, "30 segundos", "30 seconds")
        3 -> t(en, "Tres", "Three")
        2 -> t(en, "Dos", "Two")
        1 -> t(en, "Uno", "One")
        else -> minutosYSegundos(marca, en)
    }

    fun intervalos(en: Boolean) = t(en, "Intervalos", "Intervals")

    fun intervalosLibres(tramo: String, en: Boolean) =
        t(en, "Intervalos libres. $tramo", "Free intervals. $tramo")
    fun intervalosEmpiezan(tramo: String, en: Boolean) =
        t(en, "Intervalos. $tramo", "Intervals. $tramo")
    fun intervalosFin(en: Boolean) =
        t(en, "Intervalos terminados. Buen trabajo", "Intervals done. Great job")
    fun sesionTerminada(en: Boolean) = t(en,
        "Sesión terminada. Buen trabajo. Toca terminar y guardar, o sigue corriendo.",
        "Session finished. Great job. Tap finish and save, or keep running.")

    fun sesionGuardada(en: Boolean) = t(en, "Sesión guardada.", "Session saved.")

    /**
     * The branch order matters. `techo` wins over `una` and names only `hasta`; `una` names only
     * `desde`; otherwise both ends of the zone range are named.
     */
    fun enZonas(z: ZonasTramo, en: Boolean): String = when {
        z.techo -> t(en,
            "sin pasar de la zona ${ZonasColor.nombre(z.hasta, en)}",
            "no higher than the ${ZonasColor.nombre(z.hasta, en)} zone")
        z.una -> t(en,
            "en zona ${ZonasColor.nombre(z.desde, en)}",
            "in the ${ZonasColor.nombre(z.desde, en)} zone")
        else -> t(en,
            "entre la zona ${ZonasColor.nombre(z.desde, en)} y la " +
                ZonasColor.nombre(z.hasta, en),
            "between the ${ZonasColor.nombre(z.desde, en)} and " +
                "${ZonasColor.nombre(z.hasta, en)} zones")
    }

    /**
     * Capitalises the first character so the zone phrase can open a sentence.
     */
    fun enZonasFrase(z: ZonasTramo, en: Boolean) =
        enZonas(z, en).replaceFirstChar { it.uppercase() }

    fun suaveZona(z: ZonasTramo, en: Boolean) =
        t(en, "Suave, ${enZonas(z, en)}", "Easy, ${enZonas(z, en)}")

    /** Aviso de recuperación según cómo se recupera. */
    fun recupera(andando: Boolean, bici: Boolean, trote: Boolean, en: Boolean): String = when {
        // The first true flag wins: andando over bici over trote. If all three are false, the
        // result is the generic ease-off phrase.
        andando -> t(en, "Recupera andando", "Recover walking")
        bici -> t(en, "Recupera, pedalea suave", "Recover, easy pedaling")
        trote -> t(en, "Recupera, trote suave", "Recover, easy jog")
        else -> t(en, "Recupera, más suave", "Recover, ease off")
    }

    fun objetivoCumplido(en: Boolean) = t(en, "Objetivo cumplido", "Goal complete")
    fun masRapido(en: Boolean) = t(en, "Más rápido", "Faster")
    fun unMinuto(en: Boolean) = t(en, "Queda 1 minuto.", "1 minute to go.")

    /**
     * Speaks mile or kilometre according to u.millas.
     */
    fun ultimo(u: UnidadesGps, en: Boolean) = t(en,
        if (u.millas) "Última milla." else "Último kilómetro.",
        if (u.millas) "Last mile." else "Last kilometer.")

    fun mitadVuelta(cuanto: String, en: Boolean) =
        t(en, "Vas por la mitad, $cuanto. Da la vuelta.",
            "You're halfway, $cuanto. Turn around.")

    private fun unidadMayuscula(u: UnidadesGps, en: Boolean) = t(en,
        if (u.millas) "Milla" else "Kilómetro",
        if (u.millas) "Mile" else "Kilometer")
    private fun unidad(u: UnidadesGps, en: Boolean) = t(en,
        if (u.millas) "milla" else "kilómetro",
        if (u.millas) "mile" else "kilometer")
    private fun unidades(u: UnidadesGps, en: Boolean) = t(en,
        if (u.millas) "millas" else "kilómetros",
        if (u.millas) "miles" else "kilometers")

    /** Aviso de ir por encima del ritmo objetivo; nombra a qué ritmo se va. */
    fun masRapidoVasA(s: Int, u: UnidadesGps, en: Boolean) = t(en,
        "Más rápido. Vas a ${minutosYSegundos(s, en)} " +
            (if (u.millas) "la milla" else "el kilómetro"),
        "Faster. You're at ${minutosYSegundos(s, en)} per ${unidad(u, en)}")

    /** Tramo completado: su ritmo y su diferencia con el objetivo, "Conseguido" si va bien. */
    fun kmObjetivo(n: Int, s: Int, obj: Int, u: UnidadesGps, en: Boolean): String {
        // `s` and `obj` are seconds for the unit numbered `n`, both spoken through
        // minutosYSegundos.
        val tramo = t(en,
            "${unidadMayuscula(u, en)} $n en ${minutosYSegundos(s, en)}",
            "${unidadMayuscula(u, en)} $n in ${minutosYSegundos(s, en)}")
        // At or under the target the result is "Done". Otherwise only the excess is spoken: s =
        // 330 and obj = 300 give 30 seconds over.
        val diff = if (s <= obj) t(en, "Conseguido", "Done")
        else t(en, "${minutosYSegundos(s - obj, en)} por encima",
            "${minutosYSegundos(s - obj, en)} over")
        return "$tramo. $diff"
    }

    /**
     * `tiempo` arrives as ready-made text and is inserted as given.
     */
    fun frenteMejorVez(tiempo: String, delante: Boolean, en: Boolean) = t(en,
        "Vas $tiempo ${if (delante) "por delante de" else "por detrás de"} tu mejor vez.",
        "You're $tiempo ${if (delante) "ahead of" else "behind"} your best time.")

    fun distancia(k: Double, u: UnidadesGps, en: Boolean): String {
        // `k` is in kilometres. distanciaEn receives metres, and its result is rounded to
        // hundredths before the wording is chosen.
        val u2 = Math.round(u.distanciaEn(k * 1000) * 100) / 100.0
        return when {
            // Exactly 1.0 takes the singular unit. Other whole values print without decimals (3.0
            // → "3"), and the rest go to numeroGps with 2.
            u2 == 1.0 -> "1 ${unidad(u, en)}"
            u2 == kotlin.math.round(u2) -> "${u2.toLong()} ${unidades(u, en)}"
            else -> "${numeroGps(u2, 2, en)} ${unidades(u, en)}"
        } }

    fun mitad(tipo: String, km: Double, minutos: Int, u: UnidadesGps, en: Boolean): String {
        // minutos * 30 is half the duration in seconds (40 min → 1200 s). Any other tipo halves
        // the distance in km instead.
        val cuanto = if (tipo == "tiempo") duracion(minutos * 30, en)
        else distancia(km / 2.0, u, en)
        return mitadVuelta(cuanto, en)
    }

    fun duracion(s0: Int, en: Boolean): String {
        // A negative duration is clamped to 0.
        val s = maxOf(0, s0)
        val h = s / 3600; val m = (s % 3600) / 60; val se = s % 60
        // With hours present, seconds are dropped: 3725 s gives 1 h, 2 min, 5 s but is spoken as
        // hours and minutes only, and 3600 s gives hours alone. Under an hour, the remaining
        // seconds go to minutosYSegundos.
        return if (h > 0) HablaGps.horas(h, en) + if (m > 0) " " + t(en, "y", "and") +
                " " + HablaGps.minutos(m, en) else ""
        else minutosYSegundos(m * 60 + se, en)
    }

    private fun t(en: Boolean, es: String, ing: String) = if (en) ing else es
}
