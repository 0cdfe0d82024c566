package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject
import kotlin.math.abs
import kotlin.math.roundToInt

// Fitxo — Lógica del entrenador de voz del GIMNASIO. Función pura, sin Android: el TEXTO de lo que
// se dice en cada momento del entreno. El texto es puro y se prueba entero.
//
// Comparte los TRES modos de AvisosVozGps, que aquí significan:
//   · NORMAL — qué toca: primer ejercicio, siguiente serie o ejercicio, y el fin del descanso.
//   · DISCRETO — silencio durante el entreno; solo avisa cuando TERMINA el descanso.
//   · ENTRENADOR — LE ACOMPAÑA: presenta el entreno al empezar, anima tras cada serie, avisa en la
//     cuenta atrás del descanso, dice cuántos ejercicios quedan y da el resumen al final.
//     Varía las frases para no sonar a máquina.

object VozGymLogica {

    /** Una serie, tal como la voz la necesita: repeticiones, peso, segundos y si ya está hecha. */
    data class Serie(
        val id: String,
        val reps: Int? = null,
        val kg: Double? = null,
        val segundos: Int? = null,
        val hecha: Boolean = false,
    )

    /**
     * UN EJERCICIO, ya traducido a lo que la voz necesita saber de él.
     * APLANADO: así este archivo sigue siendo puro Kotlin y se construye también desde un JSON.
     */
    data class Ejercicio(
        val id: String,
        val nombre: String,
        val porTiempo: Boolean = false,
        val pesoCorporal: Boolean = false,
        val cardio: Boolean = false,
        val libras: Boolean = false,
        val subir: Double? = null,
        val subirLibras: Boolean = false,
        val series: List<Serie> = emptyList(),
    )

    /** Dónde estás: el ejercicio y la serie dentro de él. */
    data class Punto(val ej: Int, val serie: Int)

    /** Lo primero que falta por hacer, recorriendo los ejercicios en el orden de la rutina. */
    fun siguiente(ejs: List<Ejercicio>): Punto? {
        /**
         * Returns the first exercise, in routine order, that still has a pending series. Exercises
         * without series are skipped. It returns null when everything is done or the list is
         * empty.
         */
        for ((ei, e) in ejs.withIndex()) {
            val si = e.series.indexOfFirst { !it.hecha }
            if (si >= 0) return Punto(ei, si)
        }
        return null
    }

    /** Las series que ACABAN de marcarse como hechas entre dos fotografías del entreno. */
    fun recienHechas(antes: List<Ejercicio>, ahora: List<Ejercicio>): List<Punto> {
        // Series are matched by id across all exercises, not by position. Two series with the same
        // id, for example both empty, count as one.
        val ya = antes.flatMap { e -> e.series.filter { it.hecha }.map { it.id } }.toSet()
        return ahora.withIndex().flatMap { (ei, e) ->
            e.series.withIndex().filter { (_, s) -> s.hecha && s.id !in ya }
                .map { (si, _) -> Punto(ei, si) }
        }
    }

    fun totalSeries(ejs: List<Ejercicio>) = ejs.sumOf { it.series.size }
    fun seriesHechas(ejs: List<Ejercicio>) = ejs.sumOf { it.series.count { s -> s.hecha } }
    /**
     * Exercises with no series never count as remaining.
     */
    fun ejerciciosQueQuedan(ejs: List<Ejercicio>) = ejs.count { e -> e.series.any { !it.hecha } }

    /** Un número a la voz: como mucho un decimal, sin ",0", y con coma en español. */
    fun numero(v: Double, en: Boolean): String {
        // Rounds to one decimal: 72.46 → 724.6 → 725 → 72.5.
        val r = (v * 10).roundToInt() / 10.0
        // A whole result drops the decimal, so 75.0 becomes "75". The 0.001 tolerance absorbs
        // floating-point noise.
        val s = if (abs(r - r.roundToInt()) < 0.001) "${r.roundToInt()}" else "$r"
        return if (en) s else s.replace('.', ',')
    }

    private fun cuenta(n: Int, es: Pair<String, String>, ing: Pair<String, String>, en: Boolean): String {
        val par = if (en) ing else es
        // Only n == 1 takes the singular, so 0 and negatives use the plural.
        return if (n == 1) "1 ${par.first}" else "$n ${par.second}"
    }
    fun repeticiones(n: Int, en: Boolean) =
        cuenta(n, "repetición" to "repeticiones", "rep" to "reps", en)
    fun series(n: Int, en: Boolean) =
        cuenta(n, "serie" to "series", "set" to "sets", en)
    fun ejercicios(n: Int, en: Boolean) =
        cuenta(n, "ejercicio" to "ejercicios", "exercise" to "exercises", en)

    /**
     * Los segundos a la voz EN TIEMPO: a partir de sesenta se dicen los minutos y, detrás, los segundos
     * que sobran. Los negativos cuentan como cero.
     */
    fun tiempo(s0: Int, en: Boolean): String {
        // Negative input becomes 0, and 0 is spoken as "0 segundos" because only exactly 1 is
        // singular.
        val total = maxOf(0, s0)
        val m = total / 60
        val s = total % 60
        // Below a minute only seconds are said. For example, 90 gives "1 minuto 30", 120 gives "2
        // minutos", and 45 gives "45 segundos".
        if (m == 0) return cuenta(s, "segundo" to "segundos", "second" to "seconds", en)
        val minutos = cuenta(m, "minuto" to "minutos", "minute" to "minutes", en)
        return if (s > 0) "$minutos $s" else minutos
    }

    /** LA cadena de "se acabó el descanso", la misma para todos los modos. */
    fun descansoTerminado(en: Boolean) = t(en, "Descanso terminado.", "Rest over.")

    /** Un PESO a la voz: el número y la unidad, en singular si es uno. */
    fun peso(v: Double, libras: Boolean, en: Boolean): String {
        val n = numero(v, en)
        // Singular is decided on v itself, within 0.001, not on the rounded text.
        val uno = abs(v - 1) < 0.001
        return if (libras) t(en, if (uno) "1 libra" else "$n libras", if (uno) "1 pound" else "$n pounds")
        else if (uno) "1 kilo" else "$n kilos"
    }

    /**
     * El peso a MOSTRAR en la unidad elegida: en libras redondeado a media libra,
     * en kilos redondeado a 0,1.
     */
    fun mostrar(kg: Double, libras: Boolean): Double =
        if (libras) (kg / GimnasioLogica.KG_POR_LB_GIM * 2).roundToInt() / 2.0
        else (kg * 10).roundToInt() / 10.0

    /**
     * Lo que ESTA serie pide, DICHO — o null si no hay nada que decir (cardio, o sin datos).
     * Un peso suelto dice "75 kilos"; con repeticiones, "12 por 75 kilos" o, con peso corporal,
     * "12 repeticiones, con 10 kilos de lastre".
     */
    fun carga(e: Ejercicio, s: Serie, en: Boolean): String? {
        if (e.cardio) return null
        // Timed exercises speak only the seconds. Reps and kg are ignored, and zero or missing
        // seconds gives null.
        if (e.porTiempo) return s.segundos?.takeIf { it > 0 }?.let { tiempo(it, en) }
        // The weight is converted to the display unit before it is spoken. For example, 34 kg in
        // pounds gives 34 / 0.45359237 × 2 ≈ 149.9, rounded to 150, halved to 75, which is said as
        // "75 libras".
        val lastre = s.kg?.takeIf { it > 0 }?.let { peso(mostrar(it, e.libras), e.libras, en) }
        val reps = s.reps?.takeIf { it > 0 }?.let { repeticiones(it, en) }
        return when {
            // Without bodyweight, the bare number s.reps is used, giving "12 por 75 kilos" rather
            // than "12 repeticiones por…".
            reps != null && lastre != null -> t(
                en,
                if (e.pesoCorporal) "$reps, con $lastre de lastre" else "${s.reps} por $lastre",
                if (e.pesoCorporal) "$reps, with $lastre added" else "${s.reps} reps at $lastre",
            )
            reps != null -> reps
            lastre != null -> lastre
            else -> null
        }
    }

    /** El último peso ("72 kg", "160 lb") del texto de una sugerencia: el valor y si va en libras. */
    fun pesoDeSugerencia(texto: String): Pair<Double, Boolean>? {
        // Takes the last match, so "de 70 kg a 72,5kg" gives 72,5. Both "lb" and "lbs" match, and
        // \b rejects units glued to more letters.
        val m = Regex("""(\d+(?:[.,]\d+)?)\s?(kg|lbs?)\b""").findAll(texto).lastOrNull() ?: return null
        // The decimal comma becomes a dot. A zero or unparsable value gives null rather than a
        // suggestion.
        val v = m.groupValues[1].replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 } ?: return null
        // The flag is true when the unit starts with "lb", meaning pounds.
        return v to m.groupValues[2].startsWith("lb")
    }

    /** "Sentadilla, 12 por 75 kilos" — el nombre y, si la hay, la carga. */
    fun queToca(ejs: List<Ejercicio>, p: Punto, en: Boolean): String {
        val e = ejs[p.ej]
        // p must point at an existing exercise and series, or this throws.
        return carga(e, e.series[p.serie], en)?.let { "${e.nombre}, $it" } ?: e.nombre
    }

    /** Anuncia el ejercicio: nombre, cuántas series quedan (si es más de una) y la carga. */
    fun presentar(ejs: List<Ejercicio>, p: Punto, en: Boolean): String {
        val e = ejs[p.ej]
        val hay = e.series.size - p.serie                // series que quedan, contando la actual
        return carga(e, e.series[p.serie], en)?.let {
            if (hay > 1) t(en, "${e.nombre}: ${series(hay, en)} de $it", "${e.nombre}: ${series(hay, en)} of $it")
            else "${e.nombre}: $it"
        } ?: if (hay > 1) "${e.nombre}, ${series(hay, en)}" else e.nombre
    }

    /** "Siguiente serie: 12 por 75 kilos." — sin repetir el nombre si hay carga que decir. */
    fun siguienteSerie(ejs: List<Ejercicio>, p: Punto, en: Boolean): String {
        val e = ejs[p.ej]
        return carga(e, e.series[p.serie], en)
            ?.let { t(en, "Siguiente serie: $it.", "Next set: $it.") }
            ?: t(en, "Siguiente serie de ${e.nombre}.", "Next set of ${e.nombre}.")
    }

    /**
     * BAJA una sesión en JSON a los datos que la voz necesita. La unidad de cada ejercicio sale de su
     * "unidadPeso" (si no la trae, la del gimnasio), y la subida, de su sugerencia cuando sube.
     */
    fun desdeSesion(s: JsonObject, librasGym: Boolean): List<Ejercicio> = s.objs("ejercicios").map { e ->
        val lb = when (e.s("unidadPeso")) { "lb" -> true; "kg" -> false; else -> librasGym }
        // Used only when sugerenciaSube is true. The weight stays in the suggestion's own unit,
        // which subirLibras records, and is not converted to the exercise unit.
        val subir = if (e.b("sugerenciaSube")) e.s("sugerencia")?.let { pesoDeSugerencia(it) } else null
        Ejercicio(
            id = e.s("id").orEmpty(),
            nombre = e.s("nombre").orEmpty(),
            porTiempo = e.b("porTiempo"),
            pesoCorporal = e.b("pesoCorporal"),
            cardio = e.o("cardio") != null,
            libras = lb,
            subir = subir?.first,
            subirLibras = subir?.second ?: false,
            series = e.objs("series").map { ser ->
                Serie(
                    id = ser.s("id").orEmpty(),
                    reps = ser.entero("reps") ?: ser.entero("antesReps"),
                    kg = ser.d("kg") ?: ser.d("antesKg"),
                    segundos = ser.entero("segundos"),
                    hecha = ser.b("hecha"),
                )
            },
        )
    }

    /** El texto en el idioma que toca. */
    private fun t(en: Boolean, es: String, ing: String) = if (en) ing else es

    /** Los modos, tal como la voz los ve: los mismos de AvisosVozGps. */
    enum class Modo { NORMAL, DISCRETO, ENTRENADOR;
        companion object {
            /**
             * The when is exhaustive, so a new AvisosVozGps value fails to compile until it is
             * mapped here.
             */
            fun de(a: AvisosVozGps) = when (a) {
                AvisosVozGps.NORMAL -> NORMAL
                AvisosVozGps.DISCRETO -> DISCRETO
                AvisosVozGps.ENTRENADOR -> ENTRENADOR
            }
        }
    }

    /**
     * Lo que pasa en el entreno: la app manda UNO de estos eventos y la lógica decide qué (si algo) se dice.
     */
    sealed class Momento {
        data object Empieza : Momento()
        data class SerieHecha(val descanso: Int) : Momento()   // se acaba de hacer; descanso en segundos
        data class Quedan(val s: Int) : Momento()              // segundos que quedan de descanso
        data object FinDescanso : Momento()
    }

    /**
     * Las frases de un entreno. Recuerda lo ya dicho (qué variante toca, la mitad, las subidas);
     * `nombre` es el de quien entrena, si se sabe.
     */
    class Guia(private val nombre: String? = null) {
        /**
         * Shared by every variant list, so any call to variante() moves all of them on. With 3
         * choices and vez at 4, the pick is xs[1].
         */
        var vez = 0                                                // rota las variantes: misma frase → otra distinta
        /**
         * The index is read before vez is incremented, so the first call returns xs[0].
         */
        private fun variante(xs: List<String>): String = xs[vez % xs.size].also { vez++ }
        private var mitadDicha = false                             // "vas por la mitad" — una sola vez
        private val subirDicho = mutableSetOf<String>()            // "hoy puedes subir" — una sola vez por ejercicio

        /** La FRASE de un momento según el modo, o null si no hay que decir nada. */
        fun frase(m: Momento, ejs: List<Ejercicio>, hecha: Punto? = null, modo: Modo, en: Boolean): String? = when (modo) {
            Modo.NORMAL -> normal(m, ejs, hecha, en)
            // DISCRETO speaks only when the rest ends, and every other moment returns null.
            Modo.DISCRETO -> if (m is Momento.FinDescanso) descansoTerminado(en) else null
            Modo.ENTRENADOR -> entrenador(m, ejs, hecha, en)
        }

        private fun normal(m: Momento, ejs: List<Ejercicio>, hecha: Punto?, en: Boolean): String? = when (m) {
            is Momento.Empieza -> siguiente(ejs)?.let {
                "${t(en, "Primer ejercicio: ", "First exercise: ")}${queToca(ejs, it, en)}."
            }
            is Momento.SerieHecha -> {
                val sig = siguiente(ejs)
                when {
                    sig == null -> t(en, "Entreno completo.", "Workout complete.")
                    // Within the same exercise with a rest pending this stays silent, and the next
                    // set is announced at FinDescanso instead.
                    hecha != null && hecha.ej == sig.ej ->
                        if (m.descanso > 0) null else siguienteSerie(ejs, sig, en)
                    else -> "${t(en, "Siguiente ejercicio: ", "Next exercise: ")}${queToca(ejs, sig, en)}."
                }
            }
            is Momento.Quedan -> null
            is Momento.FinDescanso -> {
                val sig = siguiente(ejs)
                when {
                    sig == null -> descansoTerminado(en)
                    // The first series of a new exercise is introduced with its name via queToca.
                    // Later series use siguienteSerie.
                    sig.serie == 0 -> "${descansoTerminado(en)}${t(en, " Ahora, ", " Now, ")}${queToca(ejs, sig, en)}."
                    else -> "${descansoTerminado(en)} ${siguienteSerie(ejs, sig, en)}"
                }
            }
        }

        private fun entrenador(m: Momento, ejs: List<Ejercicio>, hecha: Punto?, en: Boolean): String? = when (m) {
            is Momento.Empieza -> siguiente(ejs)?.let {
                // Only exercises with at least one series are counted, so empty ones don't inflate
                // "Hoy son N ejercicios".
                val conSeries = ejs.count { e -> e.series.isNotEmpty() }
                val nom = conNombre(t(en, "Empezamos. Hoy son ${ejercicios(conSeries, en)} y ${series(totalSeries(ejs), en)}.", "Let's start. Today it's ${ejercicios(conSeries, en)} and ${series(totalSeries(ejs), en)}."))
                "$nom${t(en, " Primero, ", " First, ")}${presentar(ejs, it, en)}.${subir(ejs[it.ej], en)} ${variante(if (en) listOf("Let's go!", "Let's do this!") else listOf("¡Vamos!", "¡A por ello!"))}"
            }
            is Momento.SerieHecha -> {
                val sig = siguiente(ejs)
                if (sig == null) {
                    val conSeries = ejs.count { e -> e.series.isNotEmpty() }
                    conNombre(t(en, "Última serie hecha. ¡Entreno completo! ${ejercicios(conSeries, en)} y ${series(totalSeries(ejs), en)}. Gran trabajo.", "Last set done. Workout complete: ${ejercicios(conSeries, en)} and ${series(totalSeries(ejs), en)}. Great work."))
                } else {
                    val animo = animo(en)
                    val rest = if (m.descanso > 0) t(en, " Descansa ${tiempo(m.descanso, en)}.", " Rest ${tiempo(m.descanso, en)}.") else ""
                    // Guards the index before reading ejs[hecha.ej].series.
                    if (hecha != null && hecha.ej == sig.ej && hecha.ej < ejs.size) {
                        val total = ejs[hecha.ej].series.size
                        // This local shadows siguiente() for the rest of this block.
                        val siguiente = carga(ejs[sig.ej], ejs[sig.ej].series[sig.serie], en)
                            ?.let { s -> if (m.descanso > 0) t(en, " La siguiente, $s.", " Next one, $s.") else t(en, " Siguiente serie: $s.", " Next set: $s.") } ?: ""
                        "$animo${t(en, " Serie ${hecha.serie + 1} de $total hecha.", " Set ${hecha.serie + 1} of $total done.")}${mitad(ejs, en)}$rest$siguiente"
                    } else {
                        val resumen = ejerciciosQueQuedan(ejs).let { q ->
                            if (q == 1) t(en, " Queda 1 ejercicio.", " 1 exercise left.") else t(en, " Quedan $q ejercicios.", " $q exercises left.")
                        }
                        "$animo${t(en, " Ejercicio terminado.", " Exercise done.")}$resumen${mitad(ejs, en)}$rest${t(en, if (m.descanso > 0) " Después, " else " Ahora, ", if (m.descanso > 0) " Then, " else " Now, ")}${presentar(ejs, sig, en)}.${subir(ejs[sig.ej], en)}"
                    }
                }
            }
            is Momento.Quedan -> {
                // A null here returns from entrenador, so nothing is said when all series are
                // done.
                val sig = siguiente(ejs) ?: return null
                val s = m.s
                val e = ejs[sig.ej]
                // The first series of an exercise names it and does not use variante(), so vez is
                // left untouched.
                if (sig.serie == 0) t(en, "$s segundos. Prepárate: ${e.nombre}.", "$s seconds. Get ready: ${e.nombre}.")
                else {
                    val n = sig.serie + 1
                    variante(
                        if (en) listOf(
                            "$s seconds. Get ready for set $n.",
                            "$s seconds, then set $n.",
                            "$s seconds left. Get ready.",
                        ) else listOf(
                            "$s segundos. Prepárate para la serie $n.",
                            "$s segundos y vamos con la serie $n.",
                            "Quedan $s segundos. Prepárate.",
                        )
                    )
                }
            }
            is Momento.FinDescanso -> {
                val sig = siguiente(ejs)
                if (sig == null) descansoTerminado(en) else {
                    val e = ejs[sig.ej]
                    val total = e.series.size
                    val n = sig.serie + 1
                    val tocas = carga(e, e.series[sig.serie], en)?.let { ": $it" } ?: ""
                    if (sig.serie == 0) t(en, "Vamos con ${e.nombre}. Serie 1 de $total$tocas.", "Here we go: ${e.nombre}. Set 1 of $total$tocas.") + subir(e, en) + " " + empuje(en)
                    else {
                        if (n == total && total > 1) t(en, "Última serie de ${e.nombre}$tocas. ¡A por ella!", "Last set of ${e.nombre}$tocas. Go for it!")
                        else "${variante(if (en) listOf("Rest is over.", "Let's go!", "Back to work.") else listOf("Se acabó el descanso.", "¡Vamos!", "A trabajar."))}${t(en, " Serie $n de $total$tocas.", " Set $n of $total$tocas.")}"
                    }
                }
            }
        }

        private fun animo(en: Boolean) = if (en) variante(listOf("Nice work!", "Good set!", "That's it!", "Well done!", "Strong!"))
        else variante(listOf("¡Bien hecho!", "¡Buena serie!", "¡Eso es!", "¡Muy bien!", "¡Así se hace!"))

        private fun empuje(en: Boolean) = if (en) variante(listOf("You've got this!", "Let's go!", "Go for it!")) else variante(listOf("¡Tú puedes!", "¡Vamos!", "¡A por ello!"))

        /** "Hoy puedes subir": una vez por ejercicio, y solo cuando hay subida. */
        private fun subir(e: Ejercicio, en: Boolean): String {
            val s = e.subir ?: return ""
            // add() returns false when the id is already there, so the suggestion is said once per
            // id for the whole Guia.
            if (!subirDicho.add(e.id)) return ""
            return t(en, " Hoy puedes subir: prueba con ${peso(s, e.subirLibras, en)}.", " Today you can go up: try ${peso(s, e.subirLibras, en)}.")
        }

        /** Antepone el nombre, si lo hay, y pasa a minúscula la primera letra de la frase. */
        private fun conNombre(texto: String): String {
            val una = nombre?.takeIf { it.isNotBlank() } ?: return texto
            // Lowercases only when the first letter is upper and the second lower. This keeps
            // acronyms and leaves "¡Vamos" unchanged, since '¡' is not uppercase.
            val cola = if (texto.length > 1 && texto[0].isUpperCase() && texto[1].isLowerCase())
                texto[0].lowercase() + texto.substring(1) else texto
            return "$una, $cola"
        }

        private fun mitad(ejs: List<Ejercicio>, en: Boolean): String {
            val total = totalSeries(ejs); val h = seriesHechas(ejs)
            // Needs at least 4 series, at least half done and not all done, and fires once. With
            // 10 series, the 5th done triggers it.
            return if (!mitadDicha && total >= 4 && h * 2 >= total && h < total) {
                mitadDicha = true
                t(en, " Vas por la mitad del entreno.", " You're halfway through.")
            } else ""
        }
    }
}
