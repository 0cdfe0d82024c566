package com.belradex.fitxo

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Lógica pura del bloque "Respira" (sin Android): fases de la respiración, guion de guía y
 * volumen del audio. Los avisos y la curva del fondo de Meditar/Estrés se reutilizan de
 * [MeditarLogica].
 */
object RespiraLogica {

    /**
     * minutosPorDefecto is always one of the type's duraciones, so [minutos] always returns a
     * listed value.
     */
    enum class Tipo(val id: String, val nombre: String, val nombreEn: String, val minutosPorDefecto: Int) {
        MEDITAR("meditar", "Meditar", "Meditate", 5) { override val duraciones = listOf(3, 5, 10, 15) },
        ESTRES("estres", "Estrés", "Stress", 1) { override val duraciones = listOf(1, 3, 5, 10) },
        DORMIR("dormir", "Dormir", "Sleep", 5) { override val duraciones = listOf(5, 10, 15, 20) };

        abstract val duraciones: List<Int>
    }

    const val CLAVE_VOLUMEN = "respira.volumenFondo"
    const val CLAVE_VOZ = "respira.voz"
    const val CLAVE_VIBRACION = "respira.vibracion"
    const val CLAVE_TIPO = "respira.tipo"
    /**
     * Each type keeps its own minutes, for example "respira.minutos.dormir".
     */
    fun claveMinutos(t: Tipo) = "respira.minutos.${t.id}"

    val PASOS = listOf("Inhala", "Un poco más", "Exhala despacio")
    val PASOS_EN = listOf("Breathe in", "A little more", "Breathe out slowly")

    /** Duración (s) de la explicación de Estrés; después ya no se resalta ningún paso. */
    const val ENSENANZA_ESTRES = 26.0

    /** En Dormir la voz guía los primeros [RESPIRACIONES_GUIADAS] ciclos y luego uno de cada
     *  [CADA_RECORDATORIO]. */
    const val RESPIRACIONES_GUIADAS = 6
    /**
     * Cycles count from 0, so cycle 0 is also a multiple of this value.
     */
    const val CADA_RECORDATORIO = 18

    /** Dormir: segundos de inspiración (4,5) y de espiración (5,5), 6 respiraciones por minuto. */
    const val INSPIRAR_DORMIR = 4.5

    const val ESPIRAR_DORMIR = 5.5
    /**
     * 4,5 + 5,5 = 10 s per breath, which gives 6 breaths per minute.
     */
    const val CICLO_DORMIR = INSPIRAR_DORMIR + ESPIRAR_DORMIR
    /**
     * Preparation before cycle 0. During it, ciclo is −1.
     */
    const val PREPARACION_DORMIR = 8.0

    /** Escala del círculo de Dormir cuando está plegado. */
    const val ESCALA_MINIMA = 0.55

    /** Volumen de la nota suave de Dormir. */
    const val VOLUMEN_NOTA_DORMIR = 0.12f

    /** Fondo con la voz encima: unos -9 dB (×0,35). */
    const val FONDO_CON_VOZ = 0.35f
    /** Fondo al pausarse: unos -14 dB (×0,2). */
    const val FONDO_EN_PAUSA = 0.2f

    const val SONIDOS_NOTA = "Los sonidos de fondo son solo ambiente: no forman parte de ningún estudio."
    const val SONIDOS_NOTA_EN = "The background sounds are just ambience: they are not part of any study."

    /** Nota de seguridad. */
    const val ADVERTENCIA =
        "Practica sin forzar. Si notas mareo, falta de aire o malestar, detén el ejercicio y respira normalmente."
    const val ADVERTENCIA_EN =
        "Practise without forcing. If you feel dizzy, short of breath or unwell, stop the exercise and breathe normally."

    /** Lo que dice una tarjeta del modo "Saber más": qué es, qué dice el estudio, qué añade la
     *  app y la cita. */
    data class Info(
        val titulo: String,
        val queEs: String,
        val estudio: String,
        val adaptado: String,
        val fuente: String,   // cita completa
        val enlace: String    // URL del estudio
    )

    /** Frase del guion y el segundo de la sesión en que se dice. */
    data class Frase(val segundo: Double, val texto: String)

    /**
     * A null or unknown id falls back to MEDITAR.
     */
    fun tipo(id: String?): Tipo = Tipo.entries.firstOrNull { it.id == id } ?: Tipo.MEDITAR
    /**
     * A saved value that is not allowed for this type falls back to its default. Example: 15 saved
     * for Estrés gives 1.
     */
    fun minutos(guardados: Int, tipo: Tipo): Int = if (guardados in tipo.duraciones) guardados else tipo.minutosPorDefecto

    /**
     * Fases del ritmo de Dormir. En [EstadoDormir], `avance` va de 0 a 1 dentro de la fase y
     * `ciclo` es -1 durante la preparación.
     */
    enum class Fase { PREPARACION, INHALA, EXHALA }
    data class EstadoDormir(val fase: Fase, val avance: Double, val ciclo: Int)

    /**
     * Fase de Dormir en el segundo [t]: primero [PREPARACION_DORMIR] s de preparación y luego
     * ciclos de inspiración y espiración.
     */
    fun faseDormir(t: Double): EstadoDormir {
        /**
         * Worked example: t = 20 gives dentro = 12, ciclo = 1 and enCiclo = 2, so the state is
         * INHALA with avance 2 / 4,5 ≈ 0,44. t = 15 gives EXHALA in ciclo 0 with avance (7 − 4,5)
         * / 5,5 ≈ 0,45.
         */
        val dentro = t - PREPARACION_DORMIR
        /**
         * A negative t is clamped so preparation progress starts at 0. Ciclo −1 marks preparation,
         * and vozEnCiclo rejects it.
         */
        if (dentro < 0) return EstadoDormir(Fase.PREPARACION, max(0.0, t) / PREPARACION_DORMIR, -1)
        val ciclo = floor(dentro / CICLO_DORMIR).toInt()
        val enCiclo = dentro - ciclo * CICLO_DORMIR
        return if (enCiclo < INSPIRAR_DORMIR) {
            EstadoDormir(Fase.INHALA, enCiclo / INSPIRAR_DORMIR, ciclo)
        } else {
            EstadoDormir(Fase.EXHALA, (enCiclo - INSPIRAR_DORMIR) / ESPIRAR_DORMIR, ciclo)
        }
    }

    /**
     * Escala 0,55..1 del círculo en Dormir: crece en INHALA (0,55→1) y se desinfla en EXHALA
     * (1→0,55); en PREPARACION queda plegado en 0,55. Envolvente coseno, sin saltos.
     */
    fun escalaDormir(t: Double): Double {
        val e = faseDormir(t)
        // The argument stays within [0, π]. A phase ends exactly where the next begins (INHALA
        // ends at 1, EXHALA ends at 0,55), so the circle never jumps. At avance 0,5 the INHALA
        // scale is 0,775.
        val u = kotlin.math.cos(PI * e.avance.coerceIn(0.0, 1.0))
        val subida = 0.5 - 0.5 * u
        return when (e.fase) {
            Fase.PREPARACION -> ESCALA_MINIMA
            Fase.INHALA -> ESCALA_MINIMA + (1.0 - ESCALA_MINIMA) * subida
            Fase.EXHALA -> 1.0 - (1.0 - ESCALA_MINIMA) * subida
        }
    }

    /** Etiqueta del círculo según el tipo y (en Dormir) la fase del ritmo. */
    fun textoCirculo(tipo: Tipo, t: Double, en: Boolean): String =
        if (tipo != Tipo.DORMIR) (if (en) "Breathe" else "Respira")
        else when (faseDormir(t).fase) {
            Fase.PREPARACION -> if (en) "Get ready" else "Prepárate"
            Fase.INHALA -> if (en) "Breathe in" else "Inhala"
            Fase.EXHALA -> if (en) "Breathe out" else "Exhala"
        }

    /**
     * Segundos que quedan de la fase actual (para la cuenta atrás en Dormir), como mínimo 1.
     */
    fun segundosFaseDormir(t: Double): Int {
        val esta = faseDormir(t)
        val duracion = when (esta.fase) {
            Fase.PREPARACION -> PREPARACION_DORMIR
            Fase.INHALA -> INSPIRAR_DORMIR
            Fase.EXHALA -> ESPIRAR_DORMIR
        }
        // Example: at t = 20 the remaining time is (1 − 0,44) × 4,5 ≈ 2,5 s, shown as 3. The
        // countdown never shows 0.
        return max(1, ceil((1.0 - esta.avance) * duracion).toInt())
    }

    /** Ritmo resumido de Dormir. */
    fun ritmoDormir(en: Boolean): String =
        if (en) "Breathe in 4.5 s • Breathe out 5.5 s"
        else "Inhala 4,5 s • Exhala 5,5 s"

    /**
     * Cambio de fase o de ciclo en Dormir entre [antes] y [ahora], o null. No se marca
     * PREPARACION ni un tiempo que no avanza.
     */
    fun cambioDormir(antes: Double, ahora: Double): Pair<Fase, Int>? {
        // A repeated or earlier time, such as a frozen clock during a pause, never reports a
        // change.
        if (ahora <= antes) return null
        val a = faseDormir(antes)
        val b = faseDormir(ahora)
        if (b.fase == Fase.PREPARACION) return null
        // If one tick spans several phases, only the phase reached at `ahora` is reported. The
        // step from preparation to the first breath returns (INHALA, 0).
        if (a.fase != b.fase || a.ciclo != b.ciclo) return b.fase to b.ciclo
        return null
    }

    /** En Dormir, ¿toca guía hablada en este ciclo? Los primeros [RESPIRACIONES_GUIADAS] sí y,
     *  a partir de ahí, uno de cada [CADA_RECORDATORIO]. */
    fun vozEnCiclo(ciclo: Int): Boolean =
        ciclo >= 0 && (ciclo < RESPIRACIONES_GUIADAS || ciclo % CADA_RECORDATORIO == 0)

    /** Rótulo del botón de la explicación. */
    fun rotuloEnsenanza(en: Boolean): String =
        if (en) "Listen to the explanation" else "Escucha la explicación"

    /**
     * Paso que se resalta según cuánto lleva sonando la explicación: Inhala (1ª inhalación) /
     * Un poco más (2ª inhalación) / Exhala despacio. `null` = la explicación ya terminó.
     */
    fun pasoEnsenado(t: Double): Int? = when {
        t >= ENSENANZA_ESTRES -> null
        // The limits 7 and 15 match the Estrés script phrases at 7 s and 15 s. The explanation
        // ends at [ENSENANZA_ESTRES] (26 s), after the last phrase at 22 s.
        t < 7.0 -> 0
        t < 15.0 -> 1
        else -> 2
    }

    /**
     * Textos a oír en cada bloque (el primero es la bienvenida).
     */
    fun textos(tipo: Tipo, en: Boolean): List<String> = when (tipo) {
        Tipo.MEDITAR -> if (en) listOf(
            "Find a comfortable position. Relax your shoulders.",
            "Notice your breathing without trying to change it.",
            "Notice your breath at your nose, chest or belly. Rest your attention there.",
            "It's normal for your mind to wander. Gently return to your breath."
        ) else listOf(
            "Busca una postura cómoda. Relaja los hombros.",
            "Observa la respiración, sin intentar cambiarla.",
            "Nota la respiración en la nariz, el pecho o el vientre. Quédate ahí.",
            "Si la mente se distrae, es normal. Vuelve con amabilidad a la respiración."
        )
        Tipo.ESTRES -> if (en) listOf(
            "First, listen to the sequence. It starts with a breath in through the nose.",
            "Then, without letting any air out, a little more: a second, shorter breath in.",
            "Finally, the air goes out slowly through the mouth, without forcing it.",
            "Then repeat it at your own pace, without forcing it. If you feel dizzy, stop and breathe normally.",
            "Two breaths in through the nose, one after the other, and a slow breath out through the mouth."
        ) else listOf(
            "Primero, escucha la secuencia. Se empieza inhalando por la nariz.",
            "Luego, sin soltar el aire, un poco más: una segunda inhalación más corta.",
            "Y al final, se suelta el aire despacio por la boca, sin forzar.",
            "Después, repítelo a tu ritmo, sin forzar. Si te mareas, para y respira con normalidad.",
            "Dos inhalaciones seguidas por la nariz y una exhalación lenta por la boca."
        )
        Tipo.DORMIR -> if (en) listOf(
            "Find a comfortable position. Close your eyes if you like.",
            "Breathe in.",
            "Breathe out.",
            "Follow the rhythm. The soft tone marks each breath in. You no longer need to look at the screen."
        ) else listOf(
            "Busca una postura cómoda. Cierra los ojos si quieres.",
            "Inhala.",
            "Exhala.",
            "Sigue este ritmo. La nota suave marca cada inhalación. Ya no hace falta mirar la pantalla."
        )
    }

    /** Recordatorios que da la voz en Meditar/Estrés a lo largo de la sesión. */
    fun recordatorios(total: Int): List<Double> =
        generateSequence(150.0) { it + 300.0 }.takeWhile { it < total - 60.0 }.toList()

    /**
     * Guion de la guía temporizada ya recortado a la duración elegida. En Dormir solo lleva la
     * bienvenida y la frase del ritmo; la guía cíclica va en [fraseDormir].
     */
    fun guion(tipo: Tipo, total: Int, en: Boolean): List<Frase> {
        val t = textos(tipo, en)
        val bloque = when (tipo) {
            // The script reads [textos] by index. Reordering or shortening those lists changes
            // what is said, or throws IndexOutOfBounds.
            Tipo.MEDITAR -> listOf(Frase(2.0, t[0]), Frase(20.0, t[1]), Frase(50.0, t[2])) +
                recordatorios(total).map { Frase(it, t[3]) }
            Tipo.ESTRES -> listOf(
                Frase(1.0, t[0]), Frase(7.0, t[1]), Frase(15.0, t[2]), Frase(22.0, t[3])
            ) + recordatorios(total).map { Frase(it, t[4]) }
            Tipo.DORMIR -> listOf(Frase(1.0, t[0])) +
                (if (69.0 < total - 60.0) listOf(Frase(69.0, t[3])) else emptyList())
        }
        // Phrases at or past the chosen length are dropped.
        return bloque.filter { it.segundo < total }
    }

    /** Frase a decir al avanzar el tiempo `antes`→`ahora` (o null). Si hay varias, la más
     *  reciente. */
    fun frase(guion: List<Frase>, antes: Double, ahora: Double): String? =
        guion.lastOrNull { it.segundo > antes && it.segundo <= ahora }?.texto

    /** Frase a decir en Dormir para una fase dada, o null si no toca (ciclo no guiado o prep). */
    fun fraseDormir(fase: Fase, ciclo: Int, en: Boolean): String? {
        if (!vozEnCiclo(ciclo)) return null
        val t = textos(Tipo.DORMIR, en)
        return when (fase) {
            // Indexes 1 and 2 of the Dormir texts are "Inhala" / "Exhala". Index 3 is used by
            // [guion].
            Fase.INHALA -> t[1]
            Fase.EXHALA -> t[2]
            Fase.PREPARACION -> null
        }
    }

    /** Duración aproximada (s) de una frase dicha por la voz. */
    fun duracionVozS(frase: String): Double = frase.length * 0.075 + 0.8

    /**
     * Volumen efectivo del ambiente en el tipo activo: la curva propia del bloque × tu elección.
     * Se rebaja con [FONDO_CON_VOZ] cuando la voz está sonando y con [FONDO_EN_PAUSA] en pausa.
     */
    fun volumenFondo(
        tipo: Tipo,
        desdeInicioS: Double,
        quedanS: Double,
        elegido: Float,
        hablando: Boolean,
        enPausa: Boolean
    ): Float {
        val curva = if (tipo == Tipo.DORMIR) volumenFinalDormir(desdeInicioS, quedanS)
        else MeditarLogica.volumenFondo(desdeInicioS, quedanS)
        // The user's value is clamped to 0..1. Example: a curve of 1 with elegido 0,8 gives 0,8.
        // Speaking brings it to 0,28, and speaking while paused brings it to 0,056.
        var v = curva * elegido.coerceIn(0f, 1f)
        if (hablando) v *= FONDO_CON_VOZ
        if (enPausa) v *= FONDO_EN_PAUSA
        return v
    }

    /** Dormir: entrada suave de 4 s y, en el último minuto, bajada gradual hasta un 20 %. */
    fun volumenFinalDormir(desdeInicioS: Double, quedanS: Double): Float {
        // At 2 s from the start, entrada = 0,5. The result is the lower of entrada and salida.
        val entrada = (desdeInicioS / 4.0).coerceIn(0.0, 1.0)
        // Example: with 30 s left, the level is 0,2 + 0,8 × 0,5 = 0,6. With 0 or negative time
        // left, it holds at 0,2.
        val salida = if (quedanS >= 60.0) 1.0
        else 0.2 + 0.8 * max(0.0, quedanS) / 60.0
        return min(entrada, salida).toFloat()
    }

    /** Avisos de cuenta atrás: en Dormir solo el final. */
    fun aviso(tipo: Tipo, antes: Int, ahora: Int): MeditarLogica.Aviso? {
        val a = MeditarLogica.aviso(antes, ahora) ?: return null
        // Dormir drops every countdown warning except the final one.
        if (tipo == Tipo.DORMIR && a != MeditarLogica.Aviso.FINAL) return null
        return a
    }

    /** Volumen del aviso: en Dormir se amortigua (0,35, unos 9 dB por debajo). */
    fun volumenAviso(tipo: Tipo, a: MeditarLogica.Aviso): Float =
        if (tipo == Tipo.DORMIR) FONDO_CON_VOZ else MeditarLogica.volumen(a)

    /** Ficha con los datos del estudio de cada bloque (modo "Saber más"). */
    fun info(tipo: Tipo, en: Boolean): Info = when (tipo) {
        Tipo.MEDITAR -> if (en) Info(
            titulo = "Meditate: mindfulness of breathing",
            queEs = "Sit comfortably and pay attention to your breathing as it is, without changing it. When your mind wanders, gently come back to the breath.",
            estudio = "The US National Center for Complementary and Integrative Health (NIH) reviews the research on meditation and mindfulness. It says that much of it is preliminary or not rigorous, that the results are mixed depending on the problem, that mindfulness may help with stress, anxiety and sleep in some people, and that it is usually considered low-risk, although some people report negative effects such as anxiety.",
            adaptado = "The app adds a short voice guide, a timer of 3 to 15 minutes (for longer, do it again) and a light that moves slowly and does not follow your breathing.",
            fuente = "NCCIH (NIH). Meditation and Mindfulness: Effectiveness and Safety.",
            enlace = NCCIH
        ) else Info(
            titulo = "Meditar: atención a la respiración",
            queEs = "Siéntate en una postura cómoda y presta atención a tu respiración tal como es, sin cambiarla. Cuando te distraigas, vuelve con suavidad a la respiración.",
            estudio = "El Centro Nacional de Salud Complementaria e Integrativa de EE. UU. (NCCIH, de los NIH) repasa la investigación sobre meditación y atención plena. Dice que buena parte es preliminar o poco rigurosa, que los resultados son desiguales según el problema, que la atención plena puede ayudar con el estrés, la ansiedad y el sueño en algunas personas y que suele considerarse de bajo riesgo, aunque hay quien nota efectos negativos como ansiedad.",
            adaptado = "La app añade una guía de voz breve, un temporizador de 3 a 15 minutos (si quieres más, repite) y una luz que se mueve despacio y no sigue tu respiración.",
            fuente = "NCCIH (NIH). Meditation and Mindfulness: Effectiveness and Safety.",
            enlace = NCCIH
        )
        Tipo.ESTRES -> if (en) Info(
            titulo = "Stress: cyclic sighing",
            queEs = "Breathe in through your nose; when your lungs are full, take a second, shorter breath in without breathing out; then breathe out slowly through your mouth until the end. Repeat at your own pace.",
            estudio = "In a remote randomised study with 108 adults (Stanford, 2023), people practised 5 minutes a day for a month one of three breathing exercises or mindfulness meditation. All groups improved their mood and anxiety. Cyclic sighing, which emphasises the long exhale, improved positive mood more and lowered breathing rate more than meditation. The study did not set a fixed number of seconds: each person followed their own pace.",
            adaptado = "The app adds the voice explaining the sequence, reminders and a 1-minute timer (you can choose up to 10). It does not measure your breathing.",
            fuente = "Balban MY et al. Brief structured respiration practices enhance mood and reduce physiological arousal. Cell Rep Med. 2023;4(1):100895.",
            enlace = "https://pubmed.ncbi.nlm.nih.gov/36630953/"
        ) else Info(
            titulo = "Estrés: suspiro cíclico",
            queEs = "Inhala por la nariz; con los pulmones llenos, toma un poco más de aire, una segunda inspiración más corta, sin espirar entre medias; luego exhala despacio por la boca hasta el final. Repite a tu ritmo.",
            estudio = "En un estudio aleatorizado a distancia con 108 adultos (Stanford, 2023), los participantes practicaron 5 minutos al día durante un mes uno de tres ejercicios de respiración o meditación de atención plena. Todos los grupos mejoraron el ánimo y la ansiedad. El suspiro cíclico, que alarga la espiración, mejoró más el estado de ánimo positivo y bajó más la frecuencia respiratoria que la meditación. El estudio no fijó segundos: cada uno seguía su propio ritmo.",
            adaptado = "La app añade la voz que explica la secuencia, recordatorios y un temporizador de 1 minuto (puedes elegir hasta 10). No mide tu respiración.",
            fuente = "Balban MY et al. Brief structured respiration practices enhance mood and reduce physiological arousal. Cell Rep Med. 2023;4(1):100895.",
            enlace = "https://pubmed.ncbi.nlm.nih.gov/36630953/"
        )
        Tipo.DORMIR -> if (en) Info(
            titulo = "Sleep: slow paced breathing",
            queEs = "Breathe in for 4.5 seconds and out for 5.5 seconds, without holding your breath: 6 breaths a minute. Follow the circle, or the voice and the soft tone with your eyes closed.",
            estudio = "In a randomised trial with 64 healthy young adults (18 to 29 years old, good sleepers), 15 minutes of slow paced breathing before going to sleep every night for 30 days, with a phone app that marked 4.5 seconds in and 5.5 out, improved self-reported sleep quality compared with using social media for the same time.",
            adaptado = "The app adds the voice, the soft tone, the dimmed screen and the background sound. The study breathed in through the nose and out through pursed lips; here you can breathe as you find comfortable.",
            fuente = "Laborde S et al. Influence of a 30-Day Slow-Paced Breathing Intervention Compared to Social Media Use on Subjective Sleep Quality and Cardiac Vagal Activity. J Clin Med. 2019;8(2):193.",
            enlace = "https://pubmed.ncbi.nlm.nih.gov/30736268/"
        ) else Info(
            titulo = "Dormir: respiración lenta pautada",
            queEs = "Inspira durante 4,5 segundos y espira durante 5,5, sin retener el aire: 6 respiraciones por minuto. Sigue el círculo, o la voz y la nota suave con los ojos cerrados.",
            estudio = "En un ensayo aleatorizado con 64 adultos jóvenes sanos (de 18 a 29 años, que dormían bien), 15 minutos de respiración lenta pautada antes de dormir cada noche durante 30 días, con una app del móvil que marcaba 4,5 segundos dentro y 5,5 fuera, mejoró la calidad del sueño que ellos mismos contaban frente a usar las redes sociales el mismo tiempo.",
            adaptado = "La app añade la voz, la nota suave, la pantalla atenuada y el sonido de fondo. En el estudio se inspiraba por la nariz y se espiraba con los labios fruncidos; aquí puedes respirar como te resulte cómodo.",
            fuente = "Laborde S et al. Influence of a 30-Day Slow-Paced Breathing Intervention Compared to Social Media Use on Subjective Sleep Quality and Cardiac Vagal Activity. J Clin Med. 2019;8(2):193.",
            enlace = "https://pubmed.ncbi.nlm.nih.gov/30736268/"
        )
    }

    private const val BALBAN = "Balban MY et al. Brief structured respiration practices enhance mood and reduce physiological arousal. Cell Rep Med. 2023;4(1):100895."
    private const val LABORDE = "Laborde S et al. Influence of a 30-Day Slow-Paced Breathing Intervention Compared to Social Media Use on Subjective Sleep Quality and Cardiac Vagal Activity. J Clin Med. 2019;8(2):193."
    private const val NCCIH = "https://www.nccih.nih.gov/health/meditation-and-mindfulness-effectiveness-and-safety"

    /** Cronómetro de sesión pausable. Tiempo efectivo =
     *  ahora − inicio − pausado acumulado. */
    data class Cronometro(
        val inicioMs: Long,
        val pausadoMs: Long = 0L,
        val pausaDesdeMs: Long? = null
    ) {
        val enPausa: Boolean get() = pausaDesdeMs != null
        fun pausar(ahoraMs: Long): Cronometro =
            if (pausaDesdeMs == null) copy(pausaDesdeMs = ahoraMs) else this
        fun seguir(ahoraMs: Long): Cronometro {
            val desde = pausaDesdeMs
            // The paused span is added once. A clock that moves backwards adds 0 instead of a
            // negative value.
            return if (desde != null) copy(
                pausadoMs = pausadoMs + max(0L, ahoraMs - desde),
                pausaDesdeMs = null
            ) else this
        }
        fun transcurrido(ahoraMs: Long): Double {
            // While paused, the open pause is subtracted too, so elapsed time stays frozen.
            // Example: started at 0 and paused at 10 000 ms, at 15 000 ms it returns 10,0 s.
            val enCurso = pausaDesdeMs?.let { max(0L, ahoraMs - it) } ?: 0L
            // Never negative, even if `ahoraMs` is earlier than `inicioMs`.
            return max(0.0, (ahoraMs - inicioMs - (pausadoMs + enCurso)) / 1000.0)
        }
    }
}
