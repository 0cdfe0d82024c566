/*
 * Builds the coach's spoken lines during a workout as plain strings. Every choice between Spanish
 * and English goes through the private helper t, switched by the `en` flag. Single-message methods
 * return one String. The ent* methods return a list of interchangeable alternatives, and the
 * caller picks one. Numbers and durations are worded by HablaGps, HablaTramos and CintaGps, so the
 * object only joins text and holds no state.
 */
package com.belradex.fitxo

/**
 * Frases del entrenador durante el entrenamiento: ajustes de ritmo/esfuerzo y ánimos,
 * final de tramo, avisos de ruta y momentos del circuito. Los avisos de kilómetro y las
 * cifras están en [HablaGps].
 */
object HablaAvisos {

    /** Orden corta para el tipo de tramo; si no está en la tabla, el nombre del tramo en minúsculas. */
    fun ordenTramo(tipo: String, en: Boolean): String {
        // Spanish short commands, keyed by the Spanish segment-type id. The English map uses
        // exactly the same keys, so a type is either found in both languages or missing from both.
        val es = mapOf(
            "correr" to "corre", "trotar" to "trota", "sprint" to "sprint", "andar" to "anda",
            "rapido" to "anda rápido", "fuerte" to "fuerte", "suave" to "suave",
            "calentar" to "calienta", "enfriar" to "enfría",
        )
        // English counterparts for the same keys, so a given type gets a command in either
        // language.
        val ingles = mapOf(
            "correr" to "run", "trotar" to "jog", "sprint" to "sprint", "andar" to "walk",
            "rapido" to "walk fast", "fuerte" to "hard", "suave" to "easy",
            "calentar" to "warm up", "enfriar" to "cool down",
        )
        // The map is chosen once, and the fallback below receives the same `en`.
        val mapa = if (en) ingles else es
        // An unknown type falls back to the name HablaTramos.tramo gives for it, lowercased so
        // that it reads naturally after "Ahora"/"Now".
        return mapa[tipo] ?: HablaTramos.tramo(tipo, en).lowercase()
    }

    /** Al entrar en un tramo: "Ahora corre 45 segundos." (con las zonas detrás si las hay). */
    fun ahoraTramo(tipo: String, cuanto: String?, zonas: ZonasTramo?, en: Boolean): String {
        // A leading space is added only when an amount exists, so a null amount gives "Ahora
        // corre." with no double space. For example, tipo "correr", cuanto "45 segundos" and no
        // zonas gives "Ahora corre 45 segundos.".
        val quecuanto = if (cuanto == null) "" else " $cuanto"
        // The zones phrase goes after the amount, with its own leading space, and only when zones
        // are given.
        val zona = if (zonas == null) "" else " ${HablaTramos.enZonas(zonas, en)}"
        // ordenTramo is called inside both templates because t receives both strings already
        // built.
        return t(en, "Ahora ${ordenTramo(tipo, en)}$quecuanto$zona.", "Now ${ordenTramo(tipo, en)}$quecuanto$zona.")
    }

    /**
     * Halfway notice without figures. It is an alternative to the next method, which speaks
     * elapsed and total time.
     */
    fun mitadSesion(en: Boolean): String =
        t(en, "Vas por la mitad de la sesión.", "You're halfway through the session.")

    /** Mitad de la sesión con lo hecho y el total: "Vas por la mitad, X de Y." */
    fun mitadDe(total: Int, en: Boolean): String =
        t(en, "Vas por la mitad, ${HablaTramos.minutosYSegundos(total / 2, en)} de ${HablaTramos.minutosYSegundos(total, en)}.",
          "You're halfway, ${HablaTramos.minutosYSegundos(total / 2, en)} of ${HablaTramos.minutosYSegundos(total, en)}.")

    /**
     * Bare end-of-session line with no totals attached.
     */
    fun sesionTerminadaCorta(en: Boolean): String =
        t(en, "Sesión terminada.", "Session finished.")

    /** Pide poner la cinta a una velocidad: «Pon la cinta a ...» */
    fun cinta(v: Double, en: Boolean): String =
        t(en, "Pon la cinta a ${CintaGps.cifra(v, en)}.", "Set the treadmill to ${CintaGps.cifra(v, en)}.")

    /**
     * Spoken when leaving the route, before a new route is ready.
     */
    fun recalculando(en: Boolean): String = t(en, "Te has salido de la ruta. Recalculando.", "You're off route. Recalculating.")
    /**
     * Announces that the new route is ready.
     */
    fun rutaNueva(en: Boolean): String = t(en, "Ruta nueva.", "New route.")

    // ---- ajustes de ritmo respecto al objetivo ----
    fun entSubeRitmo(obj: Int, n: Int, en: Boolean): List<String> = listOf(
        t(en, "No aflojes, sube el ritmo a ${HablaGps.tiempo(obj, false)}.", "Don't ease off, pick up the pace to ${HablaGps.tiempo(obj, true)}."),
        t(en, "Vas ${HablaGps.segundos(n, false)} por encima del ritmo, aprieta un poco.", "You're ${HablaGps.segundos(n, true)} over pace, push a little."),
        t(en, "Venga, un poco más rápido, el ritmo es ${HablaGps.tiempo(obj, false)}.", "Come on, a little faster, the pace is ${HablaGps.tiempo(obj, true)}."),
    )
    /**
     * Each HablaGps call gets a literal false or true that matches the branch t keeps, so the
     * spoken number uses the sentence's language. With n == 1 the helper says "1 segundo", and
     * otherwise "N segundos".
     */
    fun entBajaRitmo(n: Int, en: Boolean): List<String> = listOf(
        t(en, "Baja un poco, vas muy rápido.", "Ease off a little, you're going too fast."),
        t(en, "Vas ${HablaGps.segundos(n, false)} más rápido del ritmo, guarda fuerzas.", "You're ${HablaGps.segundos(n, true)} under pace, save some energy."),
    )
    /**
     * On-pace encouragement. It takes no figures, so all three lines can be used at any moment.
     */
    fun entRitmoBien(en: Boolean): List<String> = listOf(
        t(en, "Perfecto, mantén este ritmo.", "Perfect, hold this pace."),
        t(en, "Así, justo en tu ritmo.", "That's it, right on pace."),
        t(en, "Muy bien, ritmo clavado.", "Great, pace locked in."),
    )

    // ---- pulsómetro: avisos por zona (1-5, por color) ----
    private fun colorZona(z: Int, en: Boolean): String =
        if (en) listOf("blue", "green", "yellow", "orange", "red")[z.coerceIn(1, 5) - 1]
        else listOf("azul", "verde", "amarilla", "naranja", "roja")[z.coerceIn(1, 5) - 1]
    /**
     * colorZona clamps the zone to 1..5 before indexing, so z = 0 reads as "azul"/"blue" and z = 7
     * as "roja"/"red". The first alternative does not use z at all.
     */
    fun entPulsoAlto(z: Int, en: Boolean): List<String> = listOf(
        t(en, "Baja un poco, el pulso está alto.", "Ease off a little, your heart rate is high."),
        t(en, "Baja un poco, el pulso está alto para la zona ${colorZona(z, false)}.", "Ease off a little, your heart rate is high for the ${colorZona(z, true)} zone."),
    )
    /**
     * Only one alternative, so the same line repeats whenever this list is used.
     */
    fun entPulsoBajo(z: Int, en: Boolean): List<String> = listOf(
        t(en, "Puedes apretar un poco, vas por debajo de la zona ${colorZona(z, false)}.", "You can push a little, you're below the ${colorZona(z, true)} zone."),
    )

    // ---- cuenta atrás + progreso del final de tramo ----
    fun entFaltan(cuanto: String, en: Boolean): List<String> = listOf(
        t(en, "Venga, ya solo faltan $cuanto.", "Come on, only $cuanto to go."),
        t(en, "Ya solo faltan $cuanto, tú puedes.", "Only $cuanto to go, you've got this."),
    )
    /**
     * Halfway-through-segment lines. They carry no figures, unlike mitadDe.
     */
    fun entMitadTramo(en: Boolean): List<String> = listOf(
        t(en, "Mitad del tramo, sigue así.", "Halfway through this interval, keep it up."),
        t(en, "Ya llevas la mitad del tramo.", "You're halfway through this interval."),
    )
    /**
     * Closing-stretch lines for the current segment, again with no figures.
     */
    fun entFinalTramo(en: Boolean): List<String> = listOf(
        t(en, "Último empujón del tramo, tú puedes.", "Final push on this interval, you've got this."),
        t(en, "Ya casi está, aguanta.", "Almost there, hang on."),
    )

    // ---- circuito: subida / bajada / técnica ----
    fun entSubida(bici: Boolean, en: Boolean): List<String> = if (bici) listOf(
        t(en, "En la subida, marcha suave y cadencia alta.", "On the climb, easy gear and high cadence."),
        t(en, "Sube sentado y a tu ritmo.", "Stay seated and climb at your own pace."),
    ) else listOf(
        t(en, "Zancada corta y rápida en la subida.", "Short, quick steps on the climb."),
        t(en, "En la subida, brazos activos y mirada al frente.", "On the climb, drive your arms and look ahead."),
    )
    /**
     * The bike descent has a single line, while the non-bike branch offers two.
     */
    fun entBajada(bici: Boolean, en: Boolean): List<String> = if (bici) listOf(
        t(en, "En la bajada, relaja los brazos y mira lejos.", "On the descent, relax your arms and look ahead."),
    ) else listOf(
        t(en, "En la bajada, pasos cortos y sin frenar.", "On the descent, short steps and don't brake."),
        t(en, "Deja rodar las piernas en la bajada.", "Let your legs roll on the descent."),
    )
    /**
     * deporte is matched exactly. "bici" and "andar" get their own lists, and any other value,
     * including an empty string, gets the five-line default. The "Hombros sueltos" line appears in
     * all three lists.
     */
    fun entTecnica(deporte: String, en: Boolean): List<String> = when (deporte) {
        "bici" -> listOf(
            t(en, "Hombros sueltos y respira.", "Loose shoulders and breathe."),
            t(en, "Pedalea redondo y suave.", "Smooth, round pedal strokes."),
            t(en, "Relaja las manos en el manillar.", "Relax your hands on the bars."),
        )
        "andar" -> listOf(
            t(en, "Paso firme y brazos activos.", "Firm steps and active arms."),
            t(en, "Espalda recta y respira hondo.", "Back straight and breathe deeply."),
            t(en, "Hombros sueltos y respira.", "Loose shoulders and breathe."),
        )
        else -> listOf(
            t(en, "Hombros sueltos y respira.", "Loose shoulders and breathe."),
            t(en, "Brazos relajados, a tu ritmo.", "Relaxed arms, at your pace."),
            t(en, "Pisa suave y ligero.", "Land soft and light."),
            t(en, "Mira al frente y respira hondo.", "Look ahead and breathe deeply."),
            t(en, "Corre alto, con el pecho abierto.", "Run tall, chest open."),
        )
    }

    // ---- ánimos y cierre ----
    fun entAnimo(en: Boolean): List<String> = listOf(
        t(en, "Buen trabajo, sigue así.", "Good work, keep it up."),
        t(en, "Muy bien, vas genial.", "Very good, you're doing great."),
        t(en, "Lo estás haciendo muy bien.", "You're doing really well."),
        t(en, "Venga, tú puedes.", "Come on, you've got this."),
        t(en, "Sigue así, cada minuto cuenta.", "Keep going, every minute counts."),
    )
    /**
     * Final praise alternatives for the end of the workout.
     */
    fun entCierre(en: Boolean): List<String> = listOf(
        t(en, "¡Gran trabajo, hoy has cumplido!", "Great work, you nailed it today!"),
        t(en, "Lo has dado todo, ahora a recuperar.", "You gave it everything, now recover well."),
        t(en, "Muy bien hecho, cada entreno cuenta.", "Well done, every workout counts."),
    )

    // ---- fin del entrenamiento ----
    fun ritmoMedio(s: Int, en: Boolean): String =
        t(en, "Ritmo medio ${HablaGps.tiempo(s, false)}.", "Average pace ${HablaGps.tiempo(s, true)}.")

    /**
     * The value is spoken as given and is not converted here. Only the unit wording follows
     * u.millas.
     */
    fun velocidadMedia(v: Double, u: UnidadesGps, en: Boolean): String {
        // True picks miles per hour, and otherwise kilometers per hour is used.
        val unidad = if (u.millas) {
            if (en) "miles per hour" else "millas por hora"
        } else {
            // The metric wording in each language.
            if (en) "kilometers per hour" else "kilómetros por hora"
        }
        // decimal rounds to one place and drops ".0". For example, 12.0 gives "12", and 9.46 gives
        // "9 coma 5" in Spanish or "9.5" in English.
        return t(en, "Velocidad media ${HablaGps.decimal(v, false)} $unidad.", "Average speed ${HablaGps.decimal(v, true)} $unidad.")
    }

    /**
     * Both strings are built before the call, because Kotlin evaluates arguments eagerly. Each
     * call therefore formats both languages, and only the chosen one is returned.
     */
    private fun t(en: Boolean, es: String, ing: String) = if (en) ing else es
}
