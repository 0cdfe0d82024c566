/*
 * Builds the goal-reached message from the goal kind of s, in English when en is true and Spanish
 * otherwise; conRuta adds an urge to keep going to the finish.
 */
package com.belradex.fitxo

/** Mensaje de meta cumplida. */
object MetaCumplida {
    fun aviso(s: SalidaGps, u: UnidadesGps, conRuta: Boolean, en: Boolean): String {
        // Goal kinds other than distance and time return a fixed message without the route suffix.
        val objetivo = when (s.objetivo) {
            ObjetivoGps.DISTANCIA -> u.etiquetaDistancia.let { unidad ->
                "${numeroGps(u.distanciaEn(s.km * 1000), 2, en)} $unidad"
            }
            // For example, 45 gives "45 min", 120 gives "2 h" and 90 gives "1 h 30 min".
            ObjetivoGps.TIEMPO -> if (s.minutos / 60 == 0) {
                "${s.minutos % 60} min"
            } else {
                val h = s.minutos / 60
                val m = s.minutos % 60
                if (m == 0) "$h h" else "$h h $m min"
            }
            else -> return if (en) "Goal complete!" else "¡Objetivo cumplido!"
        }
        return if (conRuta) {
            if (en) "$objetivo! Keep going to the finish" else "¡$objetivo! Sigue hasta la meta"
        } else {
            if (en) "$objetivo!" else "¡$objetivo!"
        }
    }
}
