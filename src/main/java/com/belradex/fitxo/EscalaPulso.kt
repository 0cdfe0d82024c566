package com.belradex.fitxo

import kotlin.math.floor

/**
 * Distribución de zonas de pulso. Con reposo válido el rango es por reserva
 * cardíaca; sin él cae al %FC_máx clásico.
 */
object EscalaPulso {
    /** Valida el reposo antes de usarlo: finito, en rango fisiológico y con hueco mínimo. */
    fun reposoValido(reposo: Double, fcMax: Int): Boolean =
        reposo.isFinite() && reposo in 30.0..110.0 && (fcMax - reposo) >= 40

    /** Lo normaliza a un valor seguro. Inválido → 0, y el rango cae al %FC_máx sin tocar
     *  la fórmula. */
    private fun base(fcMax: Int, reposo: Double): Double = if (reposoValido(reposo, fcMax)) reposo else 0.0

    /** Fracciones del rango (de la base a la FC máxima) donde empieza cada banda. */
    private val cortes = listOf(0.5, 0.6, 0.7, 0.8, 0.9)

    /** Los 5 cortes de banda en ppm, ascendentes. */
    fun limites(fcMax: Int, reposo: Double = 0.0): List<Int> {
        val b = base(fcMax, reposo)
        // The 1e-9 stops a product that should be whole from flooring one below. With fcMax 190
        // and reposo 60 the cuts are 125, 138, 151, 164 and 177.
        return cortes.map { floor(b + (fcMax - b) * it + 1e-9).toInt() }
    }

    /** Zona 1...5 del ppm; null sin FC máxima. Bordes por floor del Double. */
    fun zona(fc: Int, fcMax: Int, reposo: Double = 0.0): Int? {
        if (fcMax <= 0) return null
        val c = limites(fcMax, reposo)
        // Zone z starts at c[z-1]. Anything below the second cut is zone 1.
        return (5 downTo 2).firstOrNull { z -> fc >= c[z - 1] } ?: 1
    }

    /** Posición continua 0...1 entre el 50 % del rango y la FC máxima. */
    fun posicion(fc: Int, fcMax: Int, reposo: Double = 0.0): Double {
        if (fcMax < 100) return 0.0
        val b = base(fcMax, reposo)
        // For example, 150 ppm with fcMax 200 and no reposo gives 0.5.
        return (((fc - b) / (fcMax - b) - 0.5) / 0.5).coerceIn(0.0, 1.0)
    }
}
