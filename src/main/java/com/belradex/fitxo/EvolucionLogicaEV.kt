package com.belradex.fitxo

import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonObject

// ── Lógica pura de la gráfica de evolución ────
// Separada de la Card para poder verificarla sin dibujar nada.
object EvolucionLogicaEV {

    /** Valor de cada punto del tramo; null si falta o no es finito. */
    fun valores(t: JsonObject): List<Double?> =
        objs(t, "puntos").map { d(it, "valor")?.takeIf { v -> v.isFinite() } }

    /** Máximo positivo de los valores; 1.0 si no hay ninguno. */
    fun techo(vs: List<Double?>): Double =
        vs.filterNotNull().maxOrNull()?.takeIf { it > 0.0 } ?: 1.0

    /** Altura relativa al techo, entre 0 y 1. */
    fun alto(v: Double?, techo: Double): Double =
        if (v == null || v <= 0.0 || techo <= 0.0) 0.0 else min(1.0, v / techo)

    /** Eje con margen (25 % del rango, mínimo 0.5). null = sin valores. */
    fun eje(vs: List<Double?>): Pair<Double, Double>? {
        val num = vs.filterNotNull()
        // With no values there is no axis, so the result is null rather than a made-up range.
        if (num.isEmpty()) return null
        val lo = num.min()
        val hi = num.max()
        // The pad never drops below 0.5, so equal values still give a usable axis. Values 2 to 6
        // pad by 1.0 to (1.0, 7.0); all values 3.0 give (2.5, 3.5).
        val pad = max((hi - lo) * 0.25, 0.5)
        return (lo - pad) to (hi + pad)
    }

    /** Fracción posicional dentro del eje; 0.5 con eje degenerado. */
    fun posicion(v: Double, eje: Pair<Double, Double>): Double {
        val span = eje.second - eje.first
        // This guards the division against a zero or inverted span.
        if (span <= 0.0) return 0.5
        // Values outside the axis are clamped to its edges.
        return ((v - eje.first) / span).coerceIn(0.0, 1.0)
    }

    /** 3 marcas del eje: arriba (max), medio, abajo (min). */
    fun marcas(eje: Pair<Double, Double>, punto: Boolean = false): List<String> =
        listOf(eje.second, (eje.first + eje.second) / 2.0, eje.first)
            .map { String.format(if (punto) Locale.US else Locale.GERMANY, "%.1f", it) }

    /** true si algún texto de los puntos lleva punto decimal y ninguna coma. */
    fun conPunto(t: JsonObject): Boolean =
        objs(t, "puntos").any {
            // A missing text counts as empty, so it never votes for the dot.
            val texto = s(it, "texto").orEmpty()
            '.' in texto && ',' !in texto
        }
}
