package com.belradex.fitxo

import kotlin.math.exp
import kotlin.math.max

// Cuenta el desnivel acumulado (sube/baja en metros) a partir de la altitud del GPS: mediana de
// las 5 últimas lecturas contra los picos sueltos, suavizado exponencial y escalones CONFIRMADOS
// de al menos 5 m contra el último punto del que partimos.
internal class CuentaDesnivel {
    private val ultimas = ArrayDeque<Double>()   // las últimas 5 altitudes del GPS
    private var lisa: Double? = null   // altura suavizada del tramo
    private var ancla: Double? = null   // último punto del que partimos para medir el escalón
    private var t = 0.0   // tiempo (s) de la última lectura de GPS fusionada
    var sube = 0.0
        private set
    var baja = 0.0
        private set

    /**
     * Keeps sube, baja and t; the next valid reading only sets a new anchor and adds nothing.
     */
    fun reiniciar() {
        ultimas.clear(); lisa = null; ancla = null
    }

    // fija la subida acumulada (nunca negativa)
    fun fijar(s: Double) { sube = max(0.0, s) }

    // Lectura de altitud por GPS. `precisionVertical` son los metros ±, `t` el tiempo de la pasada
    // en segundos. Suma un escalón cuando, ya suavizado el tramo, difiere del ancla en ≥5 m.
    fun gps(altitud: Double, precisionVertical: Double, t: Double) {
        // Drops readings whose vertical accuracy is zero or less, or 20 m or worse.
        if (precisionVertical <= 0 || precisionVertical >= 20) return
        if (!altitud.isFinite() || !t.isFinite()) return
        ultimas.addLast(altitud); while (ultimas.size > 5) ultimas.removeFirst()   // tiramos la más vieja
        // With 2 or 4 readings this takes the upper of the two middle values.
        val s = ultimas.sorted(); val mediana = s[s.size / 2]
        val lisa0 = lisa
        val ancla = ancla
        // Primera lectura válida del tramo: solo se fija el punto de partida.
        if (lisa0 == null || ancla == null) {
            lisa = mediana
            this.ancla = mediana
            this.t = t
            return
        }
        // Suavizado exponencial según el tiempo transcurrido: factor 1 − e^(-Δt/10).
        val dt = max(0.0, t - this.t); this.t = max(this.t, t)
        // E.g. dt 10 s gives a factor of about 0.63, so going from 100 m toward 110 m yields about
        // 106.3 m.
        val lissa = lisa0 + (1 - exp(-dt / 10.0)) * (mediana - lisa0)
        lisa = lissa
        if (lissa - ancla >= 5) { sube += lissa - ancla; this.ancla = lissa }   // acumula y mueve el ancla
        else if (ancla - lissa >= 5) { baja += ancla - lissa; this.ancla = lissa }
    }
}
