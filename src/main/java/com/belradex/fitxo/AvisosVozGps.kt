package com.belradex.fitxo

/**
 * Qué avisos de voz dice el GPS según el modo elegido.
 */
enum class AvisosVozGps(val clave: String) {
    /** Normal: todo menos los avisos del entrenador. */
    NORMAL("normal"),
    /** Discreto: solo una parte de los avisos. */
    DISCRETO("discreto"),
    /** Entrenador: todos los avisos. */
    ENTRENADOR("entrenador");

    /** ¿Sale este tipo de aviso en este modo? */
    fun sale(c: ClaseAvisoGps): Boolean = when (this) {
        ENTRENADOR -> true
        // Normal keeps everything Discreto mutes except the coach notices.
        NORMAL -> c != ClaseAvisoGps.Entrenador
        DISCRETO -> when (c) {
            // Las cuentas de tramo solo hasta la marca 3.
            is ClaseAvisoGps.CuentaTramo -> c.marca <= 3
            // Discreto mutes these. Types not listed here fall to else and are spoken.
            ClaseAvisoGps.UltimoKm,
            ClaseAvisoGps.UnMinuto,
            ClaseAvisoGps.Record,
            ClaseAvisoGps.RitmoMeta,
            ClaseAvisoGps.Pausa,
            ClaseAvisoGps.Entrenador -> false
            else -> true
        }
    }

    companion object {
        /**
         * A null or unknown key falls back to NORMAL. Trim and lowercase let " Discreto " match.
         */
        fun de(s: String?): AvisosVozGps =
            entries.firstOrNull { it.clave == s?.trim()?.lowercase() } ?: NORMAL
    }
}
