package com.belradex.fitxo

/**
 * Mejor marca del periodo, para la banda de records.
 *
 * @property corto Etiqueta corta del periodo.
 * @property valor La cifra, ya formateada y con su unidad, sin prefijo.
 *           Cadena en blanco => sin cifra.
 * @property antes La marca anterior, ya formateada, o null.
 * @property sf Insignia: "medal.fill" por defecto; si empieza por "trophy" se
 *           muestra trofeo en lugar de medalla.
 */
data class BandaRecord(val corto: String, val valor: String, val antes: String? = null,
                       val sf: String = "medal.fill") {
    /** Cifra con su unidad, lista para pintar tras el corto (null si esta en blanco). */
    val cifra: String? get() = if (valor.isBlank()) null else "· $valor"

    /** Emoji equivalente a la insignia: trofeo si [sf] empieza por "trophy",
     *  medalla en otro caso. */
    val emoji: String get() = if (sf.startsWith("trophy")) "🏆" else "🏅"
}
