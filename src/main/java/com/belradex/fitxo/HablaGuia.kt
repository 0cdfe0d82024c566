/*
 * Builds the spoken turn-by-turn route prompts in Spanish or English, plus the short distance and
 * time labels shown on screen. Every public function takes an `en` flag and passes both wordings
 * through the private `t`, so each phrase is written once per language. metrosAviso and
 * largoHablado round raw metres into speakable steps, and the prompt builders enDistancia,
 * vuelveALaRuta, sigue and rutaDe wrap those rounded values. distanciaPantalla and tiempoPantalla
 * produce the screen strings that quedan joins.
 */
package com.belradex.fitxo

import java.util.Locale
import kotlin.math.roundToInt

object HablaGuia {

    /**
     * The `when` must cover every GiroRuta value, so a new value needs a phrase here. The phrases
     * are lowercase so that avisoGiro and ahoraGiro can place them mid-sentence.
     */
    fun giro(g: GiroRuta, en: Boolean): String = when (g) {
        GiroRuta.DERECHA -> t(en, "gira a la derecha", "turn right")
        GiroRuta.IZQUIERDA -> t(en, "gira a la izquierda", "turn left")
        GiroRuta.LIGERA_DERECHA -> t(en, "gira ligeramente a la derecha", "bear right")
        GiroRuta.LIGERA_IZQUIERDA -> t(en, "gira ligeramente a la izquierda", "bear left")
        GiroRuta.CERRADA_DERECHA -> t(en, "gira del todo a la derecha", "make a sharp right")
        GiroRuta.CERRADA_IZQUIERDA -> t(en, "gira del todo a la izquierda", "make a sharp left")
        GiroRuta.MEDIA_VUELTA -> t(en, "da media vuelta", "make a U-turn")
        GiroRuta.LLEGADA -> t(en, "llegas a tu destino", "you'll reach your destination")
        GiroRuta.RECTO -> t(en, "sigue recto", "continue straight")
    }

    /** Distancia de aviso redondeada: en pies con millas, en metros si no. */
    fun metrosAviso(m: Double, u: UnidadesGps): Int =
        if (u.millas) (u.desnivelEn(m) / 50.0).roundToInt().let { maxOf(50, it * 50) }
        else if (m >= 100.0) (m / 50.0).roundToInt() * 50
        else (m / 10.0).roundToInt().let { maxOf(10, it * 10) }

    fun enDistancia(m: Double, u: UnidadesGps, en: Boolean): String {
        // metrosAviso rounds metric distances to 50 m from 100 m up (237 → 250) and to 10 m below
        // that, with a floor of 10 (3 → 10). With millas it rounds the desnivelEn value to 50,
        // with a floor of 50.
        val d = metrosAviso(m, u)
        // The unit word keys on u.millas, the same flag metrosAviso used to choose its rounding,
        // so number and unit always match.
        return if (u.millas)
            t(en, "En $d pies", "In $d feet")
        else
            t(en, "En $d metros", "In $d meters")
    }

    fun avisoGiro(m: Double, g: GiroRuta, u: UnidadesGps, en: Boolean): String =
        "${enDistancia(m, u, en)}, ${giro(g, en)}."

    /**
     * The Spanish wording puts a comma after "Ahora" and the English one does not.
     */
    fun ahoraGiro(g: GiroRuta, en: Boolean): String =
        t(en, "Ahora, ${giro(g, en)}.", "Now ${giro(g, en)}.")

    fun hasLlegado(en: Boolean): String =
        t(en, "Has llegado.", "You have arrived.")

    fun deVuelta(en: Boolean): String =
        t(en, "De vuelta en la ruta.", "Back on route.")

    fun vuelveALaRuta(m: Double, u: UnidadesGps, en: Boolean): String {
        val d = metrosAviso(m, u)
        // The distance back to the route uses the same rounding as the turn warnings.
        return if (u.millas) t(en, "Te has salido de la ruta. Está a $d pies.", "You're off route. It's $d feet away.")
        else t(en, "Te has salido de la ruta. Está a $d metros.", "You're off route. It's $d meters away.")
    }

    /** Un largo en unidades entendibles al hablar. */
    fun largoHablado(m: Double, u: UnidadesGps, en: Boolean): String =
        if (u.millas) {
            // Below a tenth of a mile the distance is spoken in feet, in steps of 50 with a
            // minimum of 50.
            if (u.distanciaEn(m) < 0.1) {
                val d = maxOf(50, (u.desnivelEn(m) / 50.0).roundToInt() * 50)
                t(en, "$d pies", "$d feet")
            } else {
                // Rounds to tenths of a mile, then converts back to kilometres because
                // HablaTramos.distancia takes km and converts to the user's unit itself.
                val millas = Math.round(u.distanciaEn(m) * 10.0) / 10.0
                val km = millas * SalidaGps.M_POR_MI / 1000.0
                HablaTramos.distancia(km, u, en)
            }
        } else if (m < 975.0) {
            val d = maxOf(50, (m / 50.0).roundToInt() * 50)
            HablaTramos.metros(d, en)
        } else {
            // Rounds to tenths of a kilometre: 1234 m → 12.34 → 12 → 1.2.
            HablaTramos.distancia(Math.round(m / 100.0) / 10.0, u, en)
        }

    /** "Sigue X." */
    fun sigue(m: Double, u: UnidadesGps, en: Boolean): String =
        t(en, "Sigue ${largoHablado(m, u, en)}.", "Continue for ${largoHablado(m, u, en)}.")

    /** "Ruta de 4 kilómetros, unos 40 minutos." s = tiempo estimado o null. */
    fun rutaDe(m: Double, s: Int?, u: UnidadesGps, en: Boolean): String {
        val largo = largoHablado(m, u, en)
        // A null estimate or one under a minute leaves the duration out.
        return if (s != null && s >= 60) {
            // Example: 2430 s → 40.5 → 41 minutes.
            val min = (s / 60.0).roundToInt()
            // From 60 minutes on, HablaGps.tiempo receives seconds rebuilt from the rounded
            // minutes.
            val unos = if (min >= 60) HablaGps.tiempo(min * 60, en) else HablaGps.minutos(min, en)
            t(en, "Ruta de $largo, unos $unos.", "Route: $largo, about $unos.")
        } else {
            t(en, "Ruta de $largo.", "Route: $largo.")
        }
    }

    /** Distancia reducida para la pantalla. */
    fun distanciaPantalla(m0: Double, u: UnidadesGps): String {
        // Negative input is clamped to 0, so 0 m shows as "5 m" through the floor below.
        val m = maxOf(0.0, m0)
        return if (u.millas) {
            val millas = u.distanciaEn(m)
            if (millas < 0.1) "${maxOf(10, (u.desnivelEn(m) / 10.0).roundToInt() * 10)} ft"
            else String.format(Locale.US, "%.1f mi", millas)
        } else {
            // Below 100 m the label uses steps of 5 (47 → 45), otherwise steps of 10 (994 → 990).
            // The 995 cut avoids a "1000 m" label, because 995 would round up to 1000.
            if (m < 995) "${maxOf(5, (m / (if (m < 100) 5.0 else 10.0)).roundToInt() * (if (m < 100) 5 else 10))} m"
            else String.format(Locale.US, "%.1f km", m / 1000.0).replace('.', ',')
        }
    }

    /** Tiempo reducido para la pantalla, redondeado al minuto. */
    fun tiempoPantalla(s: Int): String {
        val min = (s / 60.0).roundToInt()
        // Any value under 30 s rounds to 0 minutes.
        if (min < 1) return "< 1 min"
        return if (min < 60) "$min min"
        else {
            val h = min / 60
            // Example: 3870 s → 64.5 → 65 min → "1 h 05 min".
            val mm = String.format(Locale.US, "%02d", min % 60)
            "$h h $mm min"
        }
    }

    /** Quedan X · Y, con la distancia y el tiempo de la pantalla. */
    fun quedan(m: Double, s: Int, u: UnidadesGps, en: Boolean): String {
        val leido = if (en) "Left " else "Quedan "
        val dist = distanciaPantalla(m, u)
        // English example: "Left 1.2 km · 12 min".
        val distH = if (en) dist.replace(',', '.') else dist
        val tiempo = tiempoPantalla(s)
        return "$leido$distH · $tiempo"
    }

    /**
     * Returns `ing` when `en` is true and `es` otherwise.
     */
    private fun t(en: Boolean, es: String, ing: String) = if (en) ing else es
}
