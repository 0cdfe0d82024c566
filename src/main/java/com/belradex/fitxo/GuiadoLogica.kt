package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/** Lógica pura del guiado de ejercicios por tiempo. */
object GuiadoLogica {

    /**
     * One timed step. vuelta is 1-based out of vueltas, and lado is null unless the exercise is
     * unilateral ("derecha" or "izquierda").
     */
    data class Paso(
        val id: String,
        val ejercicio: JsonObject,
        val segundos: Int,
        val descanso: Int,
        val vuelta: Int,
        val vueltas: Int,
        val lado: String? = null,
    )

    /** Un entreno es circuito si tiene ejercicios (sin cardio) y todos son por tiempo. */
    fun esCircuito(s: JsonObject): Boolean {
        /**
         * Cardio entries are ignored. If no other exercises remain, the session is not a circuit.
         */
        val ejs = s.objs("ejercicios").filter { it.o("cardio") == null }
        if (ejs.isEmpty()) return false
        return ejs.all { it.b("porTiempo") }
    }

    /** Aplana una sesión en pasos de guiado, vuelta a vuelta.
     * Unilateral = 2 lados; si descansoFijo>0 sustituye el descanso (salvo el cambio de lado).
     * Con todas=true recorre TODAS las series, ignorando el progreso previo ("hecha").
     */
    fun construir(ejercicios: List<JsonObject>, descansoFijo: Int, todas: Boolean = false): List<Paso> {
        val prepa = 5   // cuenta atrás de transición entre derecha e izquierda
        fun porVuelta(ej: JsonObject) = if (ej.b("unilateral")) 2 else 1
        val lista = ejercicios.filter { it.b("porTiempo") && it.o("cardio") == null }
        // Rounds are series per round rounded up, taking the largest over all exercises: 5
        // unilateral series give (5+2-1)/2 = 3 rounds.
        val vueltas = lista.maxOfOrNull { (it.objs("series").size + porVuelta(it) - 1) / porVuelta(it) } ?: 0
        val out = mutableListOf<Paso>()
        for (v in 0 until vueltas) for (ej in lista) {
            val pv = porVuelta(ej)
            val series = ej.objs("series")
            for (k in 0 until pv) {
                // A unilateral exercise uses two series per round, right then left. An exercise
                // with fewer series adds nothing in later rounds.
                val idx = v * pv + k
                if (idx >= series.size) continue
                val serie = series[idx]
                if (!todas && serie.b("hecha")) continue
                // The rest after the right side is always the 5-second countdown, even when
                // descansoFijo is set.
                val desc = if (pv == 2 && k == 0) prepa
                           else if (descansoFijo > 0) descansoFijo else (ej.entero("descansoS") ?: 20)
                // A missing duration defaults to 30 seconds and a missing id to an empty string.
                out.add(Paso(serie.s("id") ?: "", ej, serie.entero("segundos") ?: 30,
                             desc, v + 1, vueltas, if (pv == 2) (if (k == 0) "derecha" else "izquierda") else null))
            }
        }
        return out
    }

    /**
     * Negative seconds show as "00:00", and 75 gives "01:15".
     */
    fun mmss(s: Int): String = "%02d:%02d".format(Math.max(0, s) / 60, Math.max(0, s) % 60)

    /** Nombre y lado del paso, para mostrar. */
    fun nombre(p: Paso, en: Boolean): String {
        var n = p.ejercicio.s("nombre") ?: ""
        p.lado?.let { n += " · " + if (en) (if (it == "derecha") "Right" else "Left")
                                          else it.replaceFirstChar { c -> c.uppercase() } }
        return n
    }

    // Nombre para la voz: el nombre en inglés con motor inglés (o el normal si no hay),
    // o el español en motor español. En inglés el lado se traduce.
    fun nombreVoz(p: Paso, vozIngles: Boolean): String {
        val ej = p.ejercicio
        return if (vozIngles) {
            val ld = p.lado?.let { ", " + if (it == "derecha") "right" else "left" } ?: ""
            val nom = ej.s("nombreEn")?.trim()?.takeIf { it.isNotEmpty() }
                ?: ej.s("nombre") ?: ""
            nom + ld
        } else {
            (ej.s("nombreEs") ?: ej.s("nombre") ?: "") +
                (p.lado?.let { " · $it" } ?: "")
        }
    }

    fun preparate(ej: String, seg: Int, en: Boolean) =
        if (en) "Get ready. First exercise: $ej, ${segundos(seg, en)}."
        else "Prepárate. Primer ejercicio: $ej, ${segundos(seg, en)}."

    fun mitad(en: Boolean) = if (en) "Halfway" else "Mitad"
    fun cuentaAtras(n: Int, en: Boolean): String {
        val c = if (en) listOf("", "one", "two", "three") else listOf("", "uno", "dos", "tres")
        // Only 1 to 3 are spoken as words. 0 gives a blank phrase, and other numbers stay as
        // digits.
        return if (n in 0 until c.size) c[n] else n.toString()
    }
    fun vamos(ej: String, en: Boolean) = "${if (en) "Let's go! " else "¡Vamos! "}$ej"
    fun cambiaDeLado(en: Boolean) = if (en) "Switch sides" else "Cambia de lado"

    fun descanso(siguiente: String, vuelta: Int?, en: Boolean): String {
        val head = if (vuelta != null) { if (en) "Rest. Round $vuelta. Next: " else "Descanso. Vuelta $vuelta. Siguiente: " }
                   else              { if (en) "Rest. Next: "            else "Descanso. Siguiente: " }
        return head + siguiente
    }

    fun terminado(en: Boolean) = if (en) "Workout complete! Great job." else "¡Entreno terminado! Buen trabajo."
    fun seguimos(en: Boolean) = if (en) "Let's keep going" else "Seguimos"
    fun pausa(en: Boolean) = if (en) "Paused" else "Pausa"
    fun desdeElPrincipio(ej: String, en: Boolean) =
        if (en) "From the top. First exercise: $ej." else "Desde el principio. Primer ejercicio: $ej."
    fun animoSalir(en: Boolean) = if (en) "Wait! You can do it" else "¡Espera! Puedes hacerlo"

    private fun segundos(n: Int, en: Boolean) =
        if (en) (if (n == 1) "1 second" else "$n seconds") else (if (n == 1) "1 segundo" else "$n segundos")
}
