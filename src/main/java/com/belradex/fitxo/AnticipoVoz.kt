package com.belradex.fitxo

import kotlin.math.ceil
import kotlin.math.max

/** Cuánto antes avisar para decir una frase a tiempo (sin cruzarse). Estima
 * cuánto dura una frase y dónde empezar dado cuántos segundos quedan. */
object AnticipoVoz {
    /** Cuánta calma dejar entre frase y frase (segundos). */
    const val PAUSA = 0.7

    /** Estimado de cuánto tarda en leerse la frase (segundos). */
    fun duracion(frase: String): Double {
        // Surrounding spaces don't count, so a blank phrase lasts 0.
        val n = frase.trim().length
        if (n == 0) return 0.0
        // Example: 28 characters give 28/14 + 0.4 = 2.4 s, and adelanto(2.4) = ceil(3.1) + 2 = 6.
        return n / 14.0 + 0.4
    }

    /** Cuántos segundos antes del tope hay que empezar para que quepa sin
     * cortarse (duración + pausa, más un margen de 2). */
    fun adelanto(duracion: Double): Int = ceil(max(0.0, duracion) + PAUSA).toInt() + 2

    /** Qué decir con `quedan` segundos aún por correr, o null si no toca o no
     * cabe: 0 justo en `adelanto`, 3 con 2 segundos y 2 con 1 segundo. */
    fun paso(quedan: Int, dura: Int, adelanto: Int): Int? {
        if (!cabe(dura = dura, adelanto = adelanto)) return null
        // Checked before the fixed steps, so an adelanto of 1 or 2 returns 0 there.
        if (quedan == adelanto) return 0
        if (quedan == 2) return 3
        if (quedan == 1) return 2
        return null
    }

    /** Si vale la pena decir algo en un cronómetro de `dura` segundos, dado su
     * adelanto. Demasiado corto, o sin margen útil, se prefiere callar. */
    fun cabe(dura: Int, adelanto: Int): Boolean = dura >= 20 && dura >= adelanto + 5
}
