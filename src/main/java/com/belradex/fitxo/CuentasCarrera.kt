package com.belradex.fitxo

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Cuentas del modo carrera (GPS en marcha) sin dependencias de UI: el contenido de las casillas
 * a partir de las métricas en vivo.
 */
object CuentasCarrera {

    /** Último parcial formateado según modalidad (bici: km/h; carrera: ritmo mm:ss). */
    fun ultimo(parciales: List<Double>, bici: Boolean, en: Boolean): String? {
        // Missing, non-finite or non-positive splits give null here, which also keeps the 3600 / s
        // division below away from zero.
        val s = parciales.lastOrNull()?.takeIf { it.isFinite() && it > 0 } ?: return null
        return if (bici) {
            // segundos por km parcial → km/h, con coma decimal en español
            val v = String.format(Locale.US, "%.1f", 3600 / s)
            if (en) v else v.replace('.', ',')
        } else {
            // A pace of an hour or more gives null, so the caller shows its placeholder.
            if (s < 3600) CifrasGps.reloj(s.roundToInt()) else null
        }
    }

    /**
     * Contenido de las casillas de la carrera, en el orden en que se muestran. Casillas
     * contextuales sin dato (pulso nulo, "Vs mejor" sin referencia) no se ofrecen.
     */
    fun casillas(
        bici: Boolean, millas: Boolean,
        ritmoActual: String, ritmoMedio: String, velocidadActual: String, velocidadMedia: String,
        parciales: List<Double>, u: UnidadesGps,
        pulso: Int?, desnivel: Int, frente: String?, en: Boolean,
    ): List<CasillaCarrera> {
        val kNom = if (millas) "Mi" else "Km"
        // List order is display order: three modality tiles, then heart rate, elevation and "vs
        // best".
        val base = mutableListOf<CasillaCarrera>()
        if (bici) {
            base += CasillaCarrera(CasillaCarrera.Clase.VELOCIDAD, if (en) "Speed" else "Velocidad", velocidadActual, u.etiquetaVelocidad)
            // "–" stands in when there is no valid last split. The sub-label counts the splits,
            // e.g. "Km 4".
            base += CasillaCarrera(CasillaCarrera.Clase.ULTIMO, if (millas) (if (en) "Last mile" else "Última milla") else (if (en) "Last km" else "Último km"),
                ultimo(parciales, bici = true, en = en) ?: "–", u.etiquetaVelocidad,
                chip = if (parciales.isEmpty()) null else "$kNom ${parciales.size}")
            base += CasillaCarrera(CasillaCarrera.Clase.MEDIA, if (en) "Avg speed" else "Velocidad media", velocidadMedia, u.etiquetaVelocidad)
        } else {
            base += CasillaCarrera(CasillaCarrera.Clase.RITMO, if (en) "Current pace" else "Ritmo actual", ritmoActual, u.etiquetaRitmo)
            base += CasillaCarrera(CasillaCarrera.Clase.ULTIMO, if (millas) (if (en) "Last mile" else "Última milla") else (if (en) "Last km" else "Último km"),
                ultimo(parciales, bici = false, en = en) ?: "–:––", u.etiquetaRitmo,
                chip = if (parciales.isEmpty()) null else "$kNom ${parciales.size}")
            base += CasillaCarrera(CasillaCarrera.Clase.MEDIO, if (en) "Avg pace" else "Ritmo medio", ritmoMedio, u.etiquetaRitmo)
        }
        if (pulso != null) base += CasillaCarrera(CasillaCarrera.Clase.PULSO, if (en) "Heart rate" else "Pulso", "$pulso", "ppm")
        // Clamped so a net descent never shows a negative gain.
        base += CasillaCarrera(CasillaCarrera.Clase.DESNIVEL, if (en) "Elev. gain" else "Desnivel +", "${desnivel.coerceAtLeast(0)}", u.etiquetaDesnivel)
        if (frente != null) base += CasillaCarrera(CasillaCarrera.Clase.FRENTE, if (en) "Vs best" else "Vs mejor", frente, null)
        return base
    }

    /** Rango de la zona [1..5] según los límites de entrada Z1..Z5 del usuario (la última zona
     *  llega hasta `fcMax`); null si los límites no dan para ella o el rango queda vacío. */
    fun rangoZona(z: Int, limites: List<Int>, fcMax: Int): Pair<Int, Int>? {
        // With limits [100,120,140,160,180], zone 3 is 140–159. The top zone, or the last given
        // limit, runs to fcMax.
        if (z !in 1..5 || limites.size < z) return null
        val lo = limites[z - 1]
        val hi = if (z < limites.size) limites[z] - 1 else fcMax
        // Null when fcMax is below the last limit or the limits are not ascending.
        return if (hi >= lo) lo to hi else null
    }

    /** "Zona actual: Z3 (140–158 ppm)" con los límites editables Z1..Z5; rango exacto cuando se
     *  puede calcular, solo "Z3" si falta información. */
    fun textoZona(z: Int, limites: List<Int>, fcMax: Int, en: Boolean): String {
        val rango = rangoZona(z, limites, fcMax) ?: return if (en) "Current zone: Z$z" else "Zona actual: Z$z"
        return if (en) "Current zone: Z$z (${rango.first}–${rango.second} bpm)"
        else "Zona actual: Z$z (${rango.first}–${rango.second} ppm)"
    }
}
