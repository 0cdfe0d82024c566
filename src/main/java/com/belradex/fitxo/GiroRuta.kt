/*
 * Maps a turn angle or a stored key to one of nine turn kinds, and gives each kind its spoken text
 * in English or Spanish, whether it is announced and whether it turns right.
 */
package com.belradex.fitxo

// Giros del recorrido: cada uno con su clave y el texto con el que se avisa.
enum class GiroRuta(val clave: String) {
    DERECHA("derecha"),
    IZQUIERDA("izquierda"),
    LIGERA_DERECHA("ligeraDerecha"),
    LIGERA_IZQUIERDA("ligeraIzquierda"),
    CERRADA_DERECHA("cerradaDerecha"),
    CERRADA_IZQUIERDA("cerradaIzquierda"),
    MEDIA_VUELTA("mediaVuelta"),
    RECTO("recto"),
    LLEGADA("llegada");

    // No se avisa de los tramos rectos.
    val seAvisa: Boolean get() = this != RECTO

    /**
     * Returns the English text when en is true and the Spanish one otherwise. Every constant has
     * its own branch.
     */
    fun texto(en: Boolean): String = when (this) {
        DERECHA -> if (en) "Turn right" else "Gira a la derecha"
        IZQUIERDA -> if (en) "Turn left" else "Gira a la izquierda"
        LIGERA_DERECHA -> if (en) "Bear right" else "Ligeramente a la derecha"
        LIGERA_IZQUIERDA -> if (en) "Bear left" else "Ligeramente a la izquierda"
        CERRADA_DERECHA -> if (en) "Sharp right" else "Gira del todo a la derecha"
        CERRADA_IZQUIERDA -> if (en) "Sharp left" else "Gira del todo a la izquierda"
        MEDIA_VUELTA -> if (en) "Make a U-turn" else "Da media vuelta"
        RECTO -> if (en) "Continue straight" else "Sigue recto"
        LLEGADA -> if (en) "You'll reach your destination" else "Llegas a tu destino"
    }

    /**
     * MEDIA_VUELTA, RECTO and LLEGADA count as not to the right.
     */
    val aLaDerecha: Boolean get() = this == DERECHA || this == LIGERA_DERECHA || this == CERRADA_DERECHA

    companion object {
        // Clasifica el giro por su ángulo en grados (positivo hacia la derecha).
        fun de(angulo: Double): GiroRuta {
            val a = kotlin.math.abs(angulo)
            // Bands by absolute angle: under 25 is straight, 25 up to 60 slight, 60 up to 140
            // normal, 140 up to 165 sharp, 165 and above a U-turn. For example, 150 gives
            // CERRADA_DERECHA and -30 gives LIGERA_IZQUIERDA. LLEGADA is never produced here.
            if (a < 25.0) return RECTO
            if (a >= 165.0) return MEDIA_VUELTA
            // At this point the absolute angle is at least 25, so the angle is never zero and its
            // sign alone picks the side.
            val derecha = angulo > 0
            return if (a < 60.0) {
                if (derecha) LIGERA_DERECHA else LIGERA_IZQUIERDA
            } else if (a < 140.0) {
                if (derecha) DERECHA else IZQUIERDA
            } else {
                if (derecha) CERRADA_DERECHA else CERRADA_IZQUIERDA
            }
        }

        /**
         * Matches clave exactly and case-sensitively; an unknown key falls back to RECTO.
         */
        fun deClave(c: String): GiroRuta = entries.find { it.clave == c } ?: RECTO
    }
}
