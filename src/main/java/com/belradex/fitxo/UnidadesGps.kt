package com.belradex.fitxo

/*
 * La unidad de medida del GPS: kilómetros o millas. La milla es la
 * estatuto (1609,344 m).
 */

data class UnidadesGps(val millas: Boolean = false) {
    /** Metros en una unidad de referencia (km → 1000, mi → estatuto). */
    val metrosPorUnidad: Double get() = if (millas) SalidaGps.M_POR_MI else 1000.0
    /**
     * Metres to the chosen unit, for example 5000 m gives 5 km, or about 3.107 mi.
     */
    fun distanciaEn(m: Double) = m / metrosPorUnidad
    /** Velocidad a partir de km/h. */
    fun velocidadEn(kmh: Double) = if (millas) kmh / 1.609344 else kmh
    /** Desnivel a partir de metros (en pies con millas). */
    fun desnivelEn(m: Double) = if (millas) m * 3.28084 else m
    /**
     * The labels follow the same millas flag, so they always match the converted values.
     */
    val etiquetaDistancia: String get() = if (millas) "mi" else "km"
    val etiquetaRitmo: String get() = if (millas) "/mi" else "/km"
    val etiquetaVelocidad: String get() = if (millas) "mph" else "km/h"
    val etiquetaDesnivel: String get() = if (millas) "ft" else "m"
}
