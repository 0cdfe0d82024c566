package com.belradex.fitxo

import java.util.Locale

/** Cifras de la cinta: velocidad, texto, voz y zancada. */
internal object CintaGps {

    /**
     * Velocidad que marca la cinta, con un decimal.
     *
     * Queda null si el ritmo no es un número finito o sale de 120–1800 s/km (más de
     * 30 km/h o menos de 2 km/h).
     */
    fun velocidad(sPorKm: Double, u: UnidadesGps): Double? {
        if (
            !sPorKm.isFinite() ||
            sPorKm < 120.0 ||
            sPorKm > 1800.0
        ) {
            return null
        }
        // 3600 s per hour over seconds per km gives km/h: 300 s/km is 12.0 km/h. The value is
        // converted first and rounded after, so 12.34 becomes 123.4, then 123, then 12.3.
        val kmH = 3600 / sPorKm
        return Math.round(u.velocidadEn(kmH) * 10) / 10.0
    }

    /**
     * Una cifra con un decimal: en inglés con punto (`12.3`) y en español con coma (`12,3`).
     *
     * El formato se hace siempre con [Locale.US] y la coma se pone a mano.
     */
    fun cifra(v: Double, en: Boolean): String {
        // Locale.US always gives a point as the decimal separator, so the replace below is the
        // only place a comma can come from.
        val s = String.format(Locale.US, "%.1f", v)
        return if (en) s else s.replace('.', ',')
    }

    /** "12,0 km/h" o, si las dos marcas dan cifras distintas, "12,0-13,0 km/h". */
    fun textoVelocidad(rapidoS: Int, lentoS: Int, u: UnidadesGps, en: Boolean): String? {
        val rapidoKm = velocidad(rapidoS.toDouble(), u) ?: return null
        val lentoKm = velocidad(lentoS.toDouble(), u) ?: return null
        // The check compares the rounded figures, so two marks a few seconds apart show one speed.
        // Otherwise the slower speed comes first, as the lower end of the range.
        return if (rapidoKm == lentoKm) {
            "${cifra(rapidoKm, en)} ${u.etiquetaVelocidad}"
        } else {
            "${cifra(lentoKm, en)}-${cifra(rapidoKm, en)} ${u.etiquetaVelocidad}"
        }
    }

    /**
     * Lo que se dice en voz: la velocidad del punto medio entre las dos marcas.
     *
     * Null si falta alguna marca o la velocidad no es válida.
     */
    fun voz(rapidoS: Int?, lentoS: Int?, u: UnidadesGps, en: Boolean): String? {
        if (rapidoS == null || lentoS == null) return null
        // This averages the paces, not the speeds: 300 and 330 s/km give 315 s/km, which is 11.4
        // km/h.
        val kmH = velocidad((rapidoS + lentoS) / 2.0, u) ?: return null
        return HablaAvisos.cinta(kmH, en)
    }

    /** Nota para poner la cinta con un 1 % de inclinación. */
    fun notaInclinacion(en: Boolean): String = if (en) {
        "Set a 1 % incline so it feels like running outside."
    } else {
        "Inclinación al 1 % para que se parezca a correr fuera."
    }

    /**
     * Cuánto mide el paso, en metros.
     *
     * Sale de la altura si la sabemos (120–230 cm) y, si no, de un paso estándar.
     */
    fun zancada(alturaCm: Double?, deporte: String = "correr"): Double {
        // A height outside 120–230 cm counts as unknown. For 175 cm, that is 1.75 m.
        val m = alturaCm?.takeIf { it in 120.0..230.0 }?.div(100)
        // Only "andar" counts as walking; any other value uses the running factors. At 1.75 m,
        // walking gives about 0.726 m and running about 1.138 m.
        val puro = deporte == "andar"
        return when {
            puro && m != null -> m * 0.415
            puro -> 0.72
            m != null -> m * 0.65
            else -> 1.1
        }
    }
}
