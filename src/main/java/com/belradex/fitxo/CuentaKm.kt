package com.belradex.fitxo

import kotlin.math.max

/**
 * Parte la distancia recorrida en tramos de `paso` metros y apunta cuánto
 * tiempo llevó cada uno. Cada frontera se sitúa interpolando en línea recta
 * dentro de la lectura en que se cruza.
 */
internal class CuentaKm(val paso: Double = 1000.0) {
    /**
     * The last accepted reading. It starts at zero, so the first boundary interpolates from the
     * origin.
     */
    private var ultD = 0.0
    private var ultT = 0.0
    /** Tiempo en el que se dejó atrás el último kilómetro completado. */
    var tUltimoKm = 0.0
        private set
    /** Duración de cada kilómetro, tal cual se va completando. */
    val parciales = mutableListOf<Double>()

    /**
     * Una lectura de tiempo y distancia acumulados. Devuelve los números de
     * los kilómetros COMPLETADOS por esta lectura (1, 2, 3…), para que quien la
     * llame lea cada `parciales[n-1]`, una vez por kilómetro.
     */
    fun lectura(t: Double, d: Double): List<Int> {
        // Lectura rota (NaN o infinito): se descarta entera.
        if (!t.isFinite() || !d.isFinite()) return emptyList()
        // Tiempo y distancia no pueden bajar; si bajan, se descarta.
        if (t < ultT || d < ultD) return emptyList()
        val completados = mutableListOf<Int>()
        // One reading may cross several boundaries, and each one gets its own entry.
        while (d >= (parciales.size + 1) * paso) {
            val objetivo = (parciales.size + 1) * paso
            // For example, with ultD 900, d 1100 and a boundary at 1000, frac is 0.5. With ultT
            // 300 and t 340, the km ends at 320.
            val frac = if (d > ultD) (objetivo - ultD) / (d - ultD) else 1.0
            val tEnKm = ultT + (t - ultT) * frac.coerceIn(0.0, 1.0)
            // Nunca parcial negativo.
            parciales.add(max(0.0, tEnKm - tUltimoKm))
            tUltimoKm = max(tUltimoKm, tEnKm)
            completados.add(parciales.size)
        }
        ultT = t
        ultD = d
        return completados
    }

    /** Ancla el contador a un estado ya guardado. */
    fun recuperar(p: List<Double>, tUlt: Double, t: Double, d: Double) {
        parciales.clear()
        parciales.addAll(p)
        tUltimoKm = tUlt
        ultT = t
        ultD = d
    }
}
