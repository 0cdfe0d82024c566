package com.belradex.fitxo

import kotlin.math.roundToInt

/**
 * El entrenador de GPS: decide cuándo hablar durante la carrera. Se le llama con un
 * [Momento] por cada punto; devuelve la frase a decir, o null si calla.
 *
 * En orden, para cada llamada:
 *  0. Nada antes de [PRIMERA] segundos; luego una frase como pronto cada [CADA] segundos.
 *  1. Bloqueado si el vocero está ocupado o hubo voz hace menos de [SILENCIO] s, el tramo
 *     acaba de empezar (<20 s), quedan ≤15 s o cerca de 2 min, 1 min o 30 s del tramo, se
 *     llega a un km/milla entero (<60 m) o la meta está encima (≤15 s, ~1 min, <50 m).
 *  2. Pulso fuera de la zona objetivo.
 *  3. Hitos: quedan 800/300 m (media milla/0,2 millas) o 5/2 min para la meta, final de
 *     un tramo intenso o mitad de un tramo largo.
 *  4. Si ningún hito llega antes de [CADA] s: corrección de ritmo; y tras [RELLENO] s
 *     callado, ritmo bien, cuesta marcada, o ánimo y técnica alternados.
 *
 * Los hitos dichos quedan marcados en [hitos] y no se repiten. Las frases rotan sin
 * repetirse seguidas.
 */
class GuiaEntrenadorGps(val semilla: Int = 0) {

    /** Un instante de la carrera: lo que el entrenador necesita saber. */
    data class Momento(
        val t: Double,                 // segundos transcurridos en la carrera
        val d: Double = 0.0,           // metros recorridos
        val deporte: String = "correr",
        val unidades: UnidadesGps = UnidadesGps(),
        val en: Boolean = false,
        val ritmoS: Double? = null,    // ritmo actual, s/km
        val rapidoS: Int? = null,      // ritmo objetivo más rápido, s/km
        val lentoS: Int? = null,       // ritmo objetivo más lento, s/km
        val zona: Int? = null,         // zona cardíaca actual
        val zonas: ZonasTramo? = null,
        val tramo: Int? = null,        // tramo actual del plan activo (null sin plan)
        val tipoTramo: String? = null,
        val duraTramoS: Int? = null,   // duración del tramo, s
        val quedaTramoS: Int? = null,  // lo que le queda al tramo, s
        val metaM: Double? = null,     // total de la carrera si es por distancia, m
        val quedaMetaM: Double? = null,
        val metaS: Int? = null,        // total de la carrera si es por tiempo, s
        val quedaMetaS: Int? = null,
        val hastaKmM: Double? = null,  // m hasta el próximo kilómetro/milla entero
        val altura: Double? = null,    // metros sobre el nivel del mar
        val desdeVoz: Double = 999.0,  // s desde la última voz
        val ocupado: Boolean = false,  // el vocero está sonando algo ahora mismo
    )

    private data class Candidata(val cosa: String, val frases: List<String>, val hito: String? = null)

    /** t de la última frase (-1e6 al empezar, para que la primera no espere). */
    var ultimoT = -1e6; private set
    var dichas = 0; private set
    private var ultima = ""
    /**
     * Keys are "m" plus whole metres ("m800", "m804" in miles), "s" plus seconds, and
     * "t<tramo>f"/"t<tramo>m" per segment.
     */
    val hitos = mutableSetOf<String>()
    private val turnos = mutableMapOf<String, Int>()
    /** Últimas altitudes (d, m): la pendiente se mide sobre lo recorrido, no sobre el tiempo. */
    private val alturas = ArrayList<Pair<Double, Double>>()
    private val INTENSOS = setOf("correr", "sprint", "fuerte", "rapido")

    /**
     * Pendiente reciente en %: compara la última altitud con la última tomada al menos
     * 100 m atrás, siempre que esta no quede a más de 220 m.
     */
    fun pendiente(d: Double): Double? {
        val ultimo = alturas.lastOrNull() ?: return null
        // This is the newest sample at least 100 m behind d, so the base is as close to 100 m as
        // the samples allow.
        val primero = alturas.lastOrNull { d - it.first >= 100.0 } ?: return null
        if (d - primero.first > 220.0) return null // demasiado lejos: no es reciente
        // Guards against a zero or negative distance in the divisor.
        if (ultimo.first <= primero.first) return null
        return (ultimo.second - primero.second) / (ultimo.first - primero.first) * 100
    }

    // guarda la altura antes del filtro: se necesita cuesta arriba y abajo, aunque
    // en ese momento no haya nada que decir
    private fun apuntarAltura(m: Momento) {
        m.altura?.let { a ->
            if (!a.isFinite() || !m.d.isFinite()) return@let
            val ult = alturas.lastOrNull()
            // Samples closer than 10 m are dropped so GPS jitter does not make steep slopes.
            if (ult != null && m.d - ult.first < 10) return@let
            alturas.add(m.d to a)
            // Keeping 250 m of history covers the 100–220 m base window.
            alturas.removeAll { m.d - it.first > 250 }
        }
    }

    fun tic(m: Momento): String? {
        apuntarAltura(m)
        // nada antes de PRIMERA segundos
        if (m.t < PRIMERA || bloqueado(m)) return null
        val desde = m.t - ultimoT
        if (desde < CADA) return null
        val c = pulso(m) ?: falta(m)
            ?: if (proximoHito(m).let { it == null || it >= CADA }) { // si un hito llega antes de CADA s, se calla y lo deja para él
                 ritmo(m, desde) ?: if (desde >= RELLENO) cuesta(m) ?: animoOTecnica(m) else null
               } else null
        return c?.let { decir(it, m.t) }
    }

    /**
     * El siguiente hito pendiente, en segundos (estimados por ritmo para los de
     * distancia); null si no hay ninguno.
     */
    fun proximoHito(m: Momento): Double? {
        val cada = mutableListOf<Double>()
        val qm = m.quedaMetaM; val tm = m.metaM; val ritmo = m.ritmoS
        if (qm != null && tm != null && ritmo != null && ritmo > 0) {
            for (u in umbralesFalta(m.unidades)) {
                // mismo criterio que falta(): solo los hitos que sí pueden sonar
                if (qm > u && tm >= 2.5 * u && "m${u.toInt()}" !in hitos) cada += (qm - u) * ritmo / 1000
            }
        }
        val qs = m.quedaMetaS; val ts = m.metaS
        if (qs != null && ts != null) for (u in listOf(300, 120)) {
            if (qs > u && ts >= 3 * u && "s$u" !in hitos) cada += (qs - u).toDouble()
        }
        val tr = m.tramo; val qt = m.quedaTramoS; val dt = m.duraTramoS
        if (tr != null && qt != null && dt != null) {
            if (dt >= 180 && qt > dt / 2 && "t${tr}m" !in hitos) cada += (qt - dt / 2).toDouble()
            if ((m.tipoTramo ?: "") in INTENSOS && dt >= 90 && qt > AVISO_FINAL_TRAMO_S && "t${tr}f" !in hitos) cada += (qt - AVISO_FINAL_TRAMO_S).toDouble()
        }
        return cada.minOrNull()
    }

    private fun pulso(m: Momento): Candidata? {
        val zona = m.zona ?: return null
        val zonas = m.zonas ?: return null
        if (zona > zonas.hasta) return Candidata("pulsoAlto", HablaAvisos.entPulsoAlto(zonas.hasta, m.en))
        if (!zonas.techo && zona < zonas.desde) return Candidata("pulsoBajo", HablaAvisos.entPulsoBajo(zonas.desde, m.en))
        return null
    }

    // --- Hitos de distancia ------------------------------------------------------

    private fun falta(m: Momento): Candidata? {
        val qm = m.quedaMetaM; val tm = m.metaM
        if (qm != null && tm != null) for (u in umbralesFalta(m.unidades)) {
            if (qm > u) continue
            val k = "m${u.toInt()}"
            if (k in hitos) continue
            // Announced only while qm is in (u−200, u]; for 800 that is 800 down to 600 m left.
            if (qm > u - 200 && tm >= 2.5 * u) { // 200 m de margen
                val largo = HablaGuia.largoHablado(u, m.unidades, m.en)
                return Candidata("falta", HablaAvisos.entFaltan(largo, m.en), k)
            }
            // A threshold already passed, or with too short a goal, is marked as done. proximoHito
            // then stops counting it and a late, wrong announcement cannot follow.
            hitos += k // pasado o no aplica: se marca sin decirlo
        }
        val qs = m.quedaMetaS; val ts = m.metaS
        if (qs != null && ts != null) for (u in listOf(300, 120)) {
            if (qs > u) continue
            val k = "s$u"
            if (k in hitos) continue
            // Same idea with a 30 s window: the 5 min notice plays between 300 and 270 s left.
            if (qs > u - 30 && ts >= 3 * u) {
                return Candidata("falta", HablaAvisos.entFaltan(HablaGps.minutos(u / 60, m.en), m.en), k)
            }
            hitos += k
        }
        val tr = m.tramo; val qt = m.quedaTramoS; val dt = m.duraTramoS
        if (tr != null && qt != null && dt != null) {
            // final de un tramo intenso (entre 50 y 38 s) o mitad de uno largo
            val final = (m.tipoTramo ?: "") in INTENSOS
            val kf = "t${tr}f"
            val kh = "t${tr}m"
            // Fires only while 38 ≤ qt ≤ 50 s, so the notice lands before bloqueado silences the
            // last 15 s.
            if (final && dt >= 90 && qt <= AVISO_FINAL_TRAMO_S && qt >= AVISO_FINAL_TRAMO_S - 12 && kf !in hitos) {
                return Candidata("finalTramo", HablaAvisos.entFinalTramo(m.en), kf)
            }
            // dt/2 is integer division. For dt = 185 the half is 92, and the window is 77 < qt ≤
            // 92.
            if (dt >= 180 && qt <= dt / 2 && qt > dt / 2 - 15 && kh !in hitos) {
                return Candidata("mitadTramo", HablaAvisos.entMitadTramo(m.en), kh)
            }
        }
        return null
    }

    // --- Consejos: relleno, no buscados ------------------------------------------

    private fun ritmo(m: Momento, desde: Double): Candidata? {
        val ritmo = m.ritmoS ?: return null
        val lento = m.lentoS ?: return null
        // The first 200 m are skipped. A pace of 1800 s/km or more is treated as stopped, not
        // slow.
        if (m.deporte == "bici" || m.d < 200 || ritmo <= 0 || ritmo >= 1800) return null
        // ritmos pasados a segundos por unidad (km o milla)
        val porUnidad = m.unidades.metrosPorUnidad / 1000
        val actual = ritmo * porUnidad
        val esperado = lento * porUnidad
        val vuelo = (m.rapidoS ?: lento) * porUnidad
        return when {
            // The tolerance is 5 s on the slow side and 12 s on the fast side. Without a fast
            // target, the slow one is also the limit.
            actual > 5 + esperado -> Candidata("subeRitmo",
                HablaAvisos.entSubeRitmo(esperado.roundToInt(), (actual - esperado).roundToInt(), m.en))
            actual < vuelo - 12 -> Candidata("bajaRitmo",
                HablaAvisos.entBajaRitmo((vuelo - actual).roundToInt(), m.en))
            desde >= RELLENO -> Candidata("ritmoBien", HablaAvisos.entRitmoBien(m.en))
            else -> null // ritmo bien pero aún no toca relleno
        }
    }

    private fun cuesta(m: Momento): Candidata? {
        val p = pendiente(m.d) ?: return null
        val bici = m.deporte == "bici"
        return when {
            p >= 4.0 -> Candidata("subida", HablaAvisos.entSubida(bici, m.en))
            p <= -4.0 -> Candidata("bajada", HablaAvisos.entBajada(bici, m.en))
            else -> null
        }
    }

    /**
     * dichas counts every phrase said, so the alternation depends on all speech, not only filler.
     */
    private fun animoOTecnica(m: Momento) =
        if (dichas % 2 == 0) Candidata("animo", HablaAvisos.entAnimo(m.en))
        else Candidata("tecnica", HablaAvisos.entTecnica(m.deporte, m.en))

    /** Elige la frase del caso rotando (sin repetir la última seguida) y apunta lo dicho. */
    private fun decir(c: Candidata, t: Double): String? {
        if (c.frases.isEmpty()) return null
        val n = c.frases.size
        // Each case keeps its own turn count, offset by semilla. With three phrases, semilla 0 and
        // turn 4, index 1 is picked.
        val inicio = (semilla + (turnos[c.cosa] ?: 0)) % n
        var idx = inicio
        // Moves one place on if the chosen phrase equals the last one said, so the same sentence
        // does not play twice running when the list has more than one entry.
        if (c.frases[idx] == ultima && n > 1) idx = (idx + 1) % n
        // The turn advances even when the pick was shifted, so the rotation keeps moving.
        turnos[c.cosa] = (turnos[c.cosa] ?: 0) + 1
        ultima = c.frases[idx]
        ultimoT = t; dichas++
        c.hito?.let { hitos += it }
        return ultima
    }

    companion object {
        const val CADA = 75.0
        const val PRIMERA = 90.0
        const val RELLENO = 120.0
        const val SILENCIO = 15.0
        private const val AVISO_FINAL_FALTAN_S = 15
        private const val AVISO_FINAL_TRAMO_S = 50
        private const val ANTES_PREGUNTA_S = 20.0
        private const val EVITAR_KM_M = 60.0
        private const val VENTANA_MINUTOS_S = 8
        private val MINUTOS_VISTOS = listOf(120, 60, 30)

        /**
         * ¿Hay que callar ahora? Sí si:
         *  - el vocero está ocupado o hubo voz hace menos de [SILENCIO] s;
         *  - quedan ≤15 s del tramo, o están a 8 s o menos de 2 min, 1 min o 30 s;
         *  - el tramo empezó hace menos de 20 s;
         *  - faltan menos de 60 m para el próximo km/milla entero;
         *  - quedan ≤15 s o cerca de 1 min para la meta de tiempo, o menos de 50 m.
         */
        fun bloqueado(m: Momento): Boolean {
            if (m.ocupado || m.desdeVoz < SILENCIO) return true
            m.quedaTramoS?.let { qt ->
                if (qt <= AVISO_FINAL_FALTAN_S) return true
                // For example, qt = 125 is within 8 s of 120 and blocks.
                if (MINUTOS_VISTOS.any { kotlin.math.abs(qt - it) <= VENTANA_MINUTOS_S }) return true
                // dt − qt is the time already spent in the segment.
                m.duraTramoS?.let { dt -> if (dt - qt < ANTES_PREGUNTA_S) return true }
            }
            m.hastaKmM?.let { if (it < EVITAR_KM_M) return true }
            m.quedaMetaS?.let { qs ->
                if (qs <= 15) return true
                if (kotlin.math.abs(qs - 60) <= 8) return true // cerca de 1 min para la meta de tiempo
            }
            m.quedaMetaM?.let { if (it < 50) return true }
            return false
        }

        /** A qué distancias del final anunciamos: 800 y 300 m, o media milla y 0,2 millas. */
        fun umbralesFalta(u: UnidadesGps) =
            if (u.millas) listOf(804.672, 321.8688)
            else listOf(800.0, 300.0)

        /** La frase de cierre de la carrera: el recorrido, la media (velocidad en bici,
         *  ritmo si no) a partir de 1 km, y una frase final que elige [semilla]. */
        fun cierre(
            metros: Double, s: Int, deporte: String,
            u: UnidadesGps, en: Boolean, semilla: Int = 0,
        ): String {
            var frase = HablaGps.recorridoTerminado(metros, s, u, en)
            if (metros >= 1000 && s > 0) {
                val resumen = if (deporte == "bici") {
                    // m/s × 3.6 is km/h; for example, 10000 m in 2000 s is 18 km/h.
                    HablaAvisos.velocidadMedia(u.velocidadEn(metros / s * 3.6), u, en)
                } else {
                    // Seconds divided by distance in units gives seconds per unit.
                    HablaAvisos.ritmoMedio((s / u.distanciaEn(metros)).roundToInt(), en)
                }
                frase += " $resumen"
            }
            val cierres = HablaAvisos.entCierre(en)
            // coerceAtLeast keeps a negative semilla from giving a negative index.
            return frase + " " + cierres[(semilla.coerceAtLeast(0)) % cierres.size]
        }
    }
}
