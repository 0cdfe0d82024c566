package com.belradex.fitxo

import kotlin.math.roundToInt

/** Lo que de verdad recorriste en un tramo (para contrastarlo con el plan). */
data class TramoHecho(
    val n: Int,
    val tipo: String,
    val objetivoS: Int?,    // duración objetivo (s) si el plan la tenía
    val objetivoM: Int?,    // distancia objetivo (m) si el plan la tenía
    val desdeS: Double,     // cuándo empezó (s desde el inicio de la sesión)
    val segundos: Double,   // cuánto duró de verdad
    val metros: Double,
    val fc: Int?,           // FC media (bpm)
    val fcMax: Int?,        // FC máxima del tramo (bpm) — la cima del esfuerzo
    val fin: String
) {
    fun aMapa(): Map<String, Any> = buildMap {
        put("n", n); put("tipo", tipo)
        put("desdeS", desdeS.roundToInt()); put("segundos", segundos.roundToInt())
        put("metros", metros.roundToInt())
        // Missing targets are written as 0; deMapa turns 0 back into null.
        put("objetivoS", objetivoS ?: 0); put("objetivoM", objetivoM ?: 0)
        put("fin", fin)
        // Pace in seconds per km, only from 20 m and nonzero time so tiny or empty tramos get no
        // absurd value; e.g. 150 s over 500 m gives 300.
        if (metros >= 20 && segundos > 0) put("ritmoS", (segundos / (metros / 1000.0)).roundToInt())
        if (fc != null) put("fc", fc)
        if (fcMax != null) put("fcMax", fcMax)
    }
    companion object {
        /**
         * Missing keys fall back to defaults; ritmoS is derived on writing and never read back.
         */
        fun deMapa(m: Map<*, *>) = TramoHecho(
            n = (m["n"] as? Number)?.toInt() ?: 0,
            tipo = m["tipo"] as? String ?: "correr",
            objetivoS = (m["objetivoS"] as? Number)?.toInt()?.takeIf { it > 0 },
            objetivoM = (m["objetivoM"] as? Number)?.toInt()?.takeIf { it > 0 },
            desdeS = (m["desdeS"] as? Number)?.toDouble() ?: 0.0,
            segundos = (m["segundos"] as? Number)?.toDouble() ?: 0.0,
            metros = (m["metros"] as? Number)?.toDouble() ?: 0.0,
            fc = (m["fc"] as? Number)?.toInt(),
            fcMax = (m["fcMax"] as? Number)?.toInt(),
            fin = m["fin"] as? String ?: "auto",
        )
    }
}
