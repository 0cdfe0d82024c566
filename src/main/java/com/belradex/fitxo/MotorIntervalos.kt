package com.belradex.fitxo

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

/** Motor de intervalos: recorre las fases de un plan (o tramos libres), apunta cada
 *  tramo hecho con su tiempo, distancia y pulso, y prepara la vista y las frases de voz. */
class MotorIntervalos(val plan: PlanIntervalos, val deporte: String) {

    /**
     * Empty in free mode, so the checks against fases.size also stop structured logic there.
     */
    val fases: List<FaseIntervalo> =
        if (plan.libre) emptyList() else plan.fases()
    var indice = 0
        private set
    var terminado = false
        private set

    val libre: Boolean get() = plan.libre
    private var avisado = false

    // Aviso anticipado: el siguiente tramo ya se nombró antes del cambio.
    private var anticipado = false
    var cambioAnticipado = false
        private set

    /** Hitos de cuenta atrás ya dichos en el tramo, para no repetirlos. */
    private val dichos = mutableSetOf<Int>()

    /** Anti-rebote: se ignoran cambios a menos de 2 s del anterior. */
    private var ultimoCambioT = -10.0

    // Acumuladores del tramo en curso
    lateinit var tipoActual: String
        private set
    var inicioT = 0.0
        private set
    var inicioD = 0.0
        private set
    private var sumaFc = 0.0
    private var nFc = 0
    private var maxFc = 0

    val hechos = mutableListOf<TramoHecho>()

    init {
        tipoActual = when {
            plan.libre -> plan.bloque.firstOrNull()?.tipo ?: TipoTramo.parLibre(deporte)[0]
            fases.isNotEmpty() -> fases[0].tipo
            else -> { terminado = true; "enfriar" }
        }
    }

    // MARK: - Lectura del estado

    val total get() = fases.size
    /** ¿Se terminó el plan? (solo planes estructurados) */
    val completo get() = !plan.libre && terminado
    /**
     * Only tramos with a time or distance target count. Free tramos and the cool-down have none.
     */
    val hechosDelPlan get() = hechos.count { it.objetivoS != null || it.objetivoM != null }

    private fun tipoLibre(i: Int): String {
        val b = plan.bloque.ifEmpty { TipoTramo.parLibre(deporte).map { TramoPlan(it, 60) } }
        // Double modulo keeps the index in range even for negatives. Example: i = -1 with 2 blocks
        // gives ((-1 % 2) + 2) % 2 = 1.
        return b[((i % b.size) + b.size) % b.size].tipo
    }

    // MARK: - Tic (disparo automático)

    /** Devuelve un Evento si toca aviso o cambio. */
    fun tic(t: Double, d: Double, fc: Int?): Evento? {
        // Heart rate is accumulated before the early returns, so free and finished tramos still
        // get average and max. Null or non-positive readings are ignored.
        if (fc != null && fc > 0) { sumaFc += fc; nFc++; if (fc > maxFc) maxFc = fc }
        if (libre || terminado || indice >= fases.size) return null
        val f = fases[indice]
        val m = f.metros
        if (m != null) {
            val hechoM = d - inicioD
            val queda = m - hechoM
            if (queda <= 0) return avanzar(t, d, "auto")
            // The distance warning fires once per tramo, only for phases of 200 m or more, when 50
            // m or less remain. reiniciar clears avisado.
            if (!avisado && m >= 200 && queda <= 50) { avisado = true; return Evento.AVISO }
        } else {
            val hechoS = t - inicioT
            val objetivo = (f.segundos ?: 0).toDouble()
            val queda = objetivo - hechoS
            if (queda <= 0) return avanzar(t, d, "auto")
            // The time warning fires only for phases of 20 s or more, in their last 10 s.
            if (!avisado && objetivo >= 20 && queda <= 10) { avisado = true; return Evento.AVISO }
        }
        return null
    }

    /** Paso manual al siguiente tramo. */
    fun pasar(t: Double, d: Double, por: String = "boton"): Evento? {
        if (terminado) return null
        // ultimoCambioT starts at -10, so the first press at t >= -8 is never debounced.
        if (t - ultimoCambioT < 2) return null  // anti-rebote
        if (libre) {
            apuntar(t, d, tipoActual, por, null, null)
            // In free mode the index grows without limit, and tipoLibre wraps it over the block.
            indice++
            tipoActual = tipoLibre(indice)
            reiniciar(t, d, t)
            return Evento.CAMBIO
        }
        if (indice >= fases.size) return null
        return avanzar(t, d, por)
    }

    /** Cierre del último tramo al parar. Si el plan ya estaba terminado, el enfriamiento
     *  solo se apunta con 10 s o más; si no, el tramo abierto necesita 5 s o más.
     *  Idempotente. */
    fun cerrar(t: Double, d: Double) {
        if (cerrado) return
        cerrado = true
        val pasado = t - inicioT
        if (terminado) {
            if (pasado >= 10) apuntar(t, d, "enfriar", "terminar", null, null)
            return
        }
        if (pasado < 5) return
        when {
            libre -> apuntar(t, d, tipoActual, "terminar", null, null)
            indice < fases.size -> {
                val f = fases[indice]
                // Only one target is recorded. A distance phase stores metres and no seconds.
                apuntar(t, d, f.tipo, "terminar", if (f.metros == null) f.segundos else null, f.metros?.toInt())
            }
        }
    }

    private var cerrado = false

    private fun avanzar(t: Double, d: Double, por: String): Evento {
        val f = fases[indice]
        // Check auto (segundos puros): el fin real fue cuando cumplió, no cuando el tic lo vio.
        val fin = if (por == "auto" && f.metros == null && f.segundos != null) {
            minOf(t, inicioT + f.segundos) } else t
        // Distance is not clamped like time, so a distance covered after the target time still
        // counts toward the finished phase.
        apuntar(fin, d, f.tipo, por, if (f.metros == null) f.segundos else null, f.metros?.toInt())
        indice++
        val anticipo = anticipado
        // The debounce clock takes the real tic time, not the clamped end, so the 2 s guard runs
        // from when the change actually happened.
        reiniciar(fin, d, t)
        cambioAnticipado = anticipo
        if (indice >= fases.size) { terminado = true; tipoActual = "enfriar"; return Evento.FIN }
        tipoActual = fases[indice].tipo
        return if (por == "auto") Evento.CAMBIO_AUTO else Evento.CAMBIO
    }

    private fun apuntar(t: Double, d: Double, tipo: String, fin: String,
                        objetivoS: Int?, objetivoM: Int?) {
        // Negative spans become 0, because the clamped end can fall before inicioT.
        val medS = (t - inicioT).coerceAtLeast(0.0)
        val medM = (d - inicioD).coerceAtLeast(0.0)
        hechos.add(TramoHecho(
            hechos.size + 1, tipo, objetivoS, objetivoM,
            inicioT, medS, medM,
            if (nFc > 0) (sumaFc / nFc).roundToInt() else null,
            if (maxFc > 0) maxFc else null, fin
        ))
    }

    private fun reiniciar(t: Double, d: Double, ahora: Double) {
        inicioT = t; inicioD = d; sumaFc = 0.0; nFc = 0; maxFc = 0; avisado = false
        dichos.clear(); anticipado = false; cambioAnticipado = false
        ultimoCambioT = ahora
    }

    // MARK: - Avisos de voz

    /** Índice del siguiente tramo si el actual va por tiempo y hay uno detrás, o null. */
    val siguienteAnticipable: Int? get() =
        if (libre || terminado || indice + 1 >= fases.size) null
        else if (fases[indice].metros == null && fases[indice].segundos != null) indice + 1 else null

    /** ¿Toca nombrar el siguiente tramo antes del cambio? Devuelve su índice una sola vez
     *  por tramo, cuando quedan entre 3 y `adelanto` segundos y el aviso cabe. */
    fun anticipo(t: Double, adelanto: Int): Int? {
        val pre = siguienteAnticipable ?: return null
        if (anticipado) return null
        val totalS = fases[indice].segundos ?: return null
        if (!AnticipoVoz.cabe(totalS, adelanto)) return null
        val restante = ceil(totalS - (t - inicioT)).toInt()
        // Stops at 2 s or less, so the announcement does not overlap the 3/2/1 countdown. ceil
        // rounds up: 29.2 s left counts as 30.
        if (restante > adelanto || restante <= 2) return null
        anticipado = true
        return pre
    }

    /** Hito de cuenta atrás (120/60/30 s o 3/2/1 s) que toca anunciar ahora, o null. */
    fun avisoTiempo(t: Double): Int? {
        if (libre || terminado || indice >= fases.size) return null
        val f = fases[indice]
        val totalS = f.segundos ?: return null
        if (f.metros != null) return null
        val restante = ceil(totalS - (t - inicioT)).toInt()
        val hayLuego = indice + 1 < fases.size
        // Hito en segundos y duración mínima del tramo para decirlo.
        val hitos = listOf(120 to 240, 60 to 150, 30 to 90, 3 to 20, 2 to 20, 1 to 20)
        for ((he, min) in hitos) {
            if (totalS < min || he in dichos) continue
            // Con tramo detrás, los últimos segundos solo se cuentan si ya se anticipó.
            if (he <= 3 && hayLuego && !anticipado) continue
            // When another phase follows, 1 is never said. The count is shifted one second earlier
            // instead, so 3 is said at 2 s left and 2 at 1 s left.
            if (he == 1 && hayLuego) continue
            // Con tramo detrás, la cuenta corta se adelanta un segundo.
            var cumple = if (he > 3) restante <= he && restante > he - 3
                                      else restante == (if (hayLuego) he - 1 else he)
            if (!cumple) continue
            dichos.add(he)
            return he
        }
        return null
    }

    // MARK: - Vista

    fun vista(t: Double, d: Double, en: Boolean): VistaTramo {
        val hechoS = maxOf(0, (t - inicioT).toInt())
        // A structured plan with no phases is shown as cool-down from the start.
        if (terminado || !libre && fases.isEmpty()) {
            val rot = if (en) "COOL DOWN · FREE" else "ENFRIAR · LIBRE"
            return VistaTramo("enfriar", rot, relojDosCifras(hechoS), null,
                if (en) "Intervals done" else "Intervalos terminados",
                total, total, hechoS, null, null, true)
        }
        if (libre) {
            val sig = tipoLibre(indice + 1)
            return VistaTramo(tipoActual, "${TipoTramo.rotulo(tipoActual, en)} · ${if (en) "INTERVAL" else "TRAMO"} ${indice + 1}",
                relojDosCifras(hechoS), null, "${if (en) "Next: " else "Después: "}${TipoTramo.nombre(sig, en).lowercase()}",
                indice + 1, 0, hechoS, null, null, false)
        }
        // minOf keeps the access in range if indice has gone past the last phase.
        val f = fases[minOf(indice, fases.size - 1)]
        val rot = "${TipoTramo.rotulo(f.tipo, en)} · ${cuanto(f, en).uppercase()}"
        val sig = if (indice + 1 < fases.size) {
            val s = fases[indice + 1]
            "${if (en) "Next: " else "Después: "}${TipoTramo.nombre(s.tipo, en).lowercase()} ${cuanto(s, en)}"
        } else if (en) "Last interval" else "Último tramo"
        return if (f.metros != null) {
            // Remaining metres round up and never go below 0.
            val queda = maxOf(0, ceil(f.metros - (d - inicioD)).toInt())
            VistaTramo(f.tipo, rot, queda.toString(), " M", sig, indice + 1, total, hechoS,
                null, null, false, f.zona?.zonas)
        } else {
            val queda = maxOf(0, ceil((f.segundos ?: 0) - (t - inicioT)).toInt())
            VistaTramo(f.tipo, rot, relojDosCifras(queda), null, sig, indice + 1, total, hechoS,
                queda, f.segundos, false, f.zona?.zonas)
        }
    }

    // MARK: - Servidor

    fun paraServidor(): Map<String, Any?> = linkedMapOf(
        "modo" to (if (libre) "libre" else "plan"), "texto" to plan.textoEs,
        "repeticiones" to (if (!libre) maxOf(1, plan.repeticiones) else 0),
        "total" to total, "completo" to completo, "tramos" to hechos.map { it.aMapa() }
    )

    // MARK: - Voz

    private fun hablar(f: FaseIntervalo, en: Boolean): String {
        val tramo = HablaTramos.tramo(f.tipo, en)
        val cantidad = if (f.metros != null)
            // Falls back to the duration when HablaTramos.metros returns null.
            HablaTramos.metros(f.metros.toInt(), en) ?: HablaTramos.minutosYSegundos(f.segundos ?: 0, en)
        else HablaTramos.minutosYSegundos(f.segundos ?: 0, en)
        return "$tramo, $cantidad"
    }

    fun vozInicio(en: Boolean): String {
        if (libre) return HablaTramos.intervalosLibres(HablaTramos.tramo(tipoActual, en), en)
        val primero = fases.firstOrNull() ?: return HablaTramos.intervalos(en)
        val quePrimero = if (primero.zona != null) hablarGuiado(primero, en) else hablar(primero, en)
        return HablaTramos.intervalosEmpiezan(quePrimero, en)
    }

    fun vozCambio(en: Boolean): String {
        if (terminado) return HablaTramos.intervalosFin(en)
        if (libre) {
            val que = HablaTramos.tramo(tipoActual, en)
            val ult = hechos.lastOrNull()
            return que + if (ult != null)
                ". ${HablaTramos.tramo(ult.tipo, en)}: ${HablaTramos.minutosYSegundos(ult.segundos.roundToInt(), en)}"
                else ""
        }
        return vozTramo(indice, en)
    }

    /** Frase hablada del tramo `i`, o "" si no existe. */
    fun vozTramo(i: Int, en: Boolean): String {
        if (libre || i < 0 || i >= fases.size) return ""
        val frase = if (fases[i].zona != null) hablarGuiado(fases[i], en) else hablar(fases[i], en)
        // The "last" prefix is only added when the plan has more than one phase.
        return if (i == fases.size - 1 && fases.size > 1) HablaTramos.ultimoDelante(en) + frase else frase
    }

    /** Voz guiada por zonas: calentar/enfriar = suave en zona; recuperación = técnica y
     *  zonas; resto = tramo, duración y zonas. */
    private fun hablarGuiado(f: FaseIntervalo, en: Boolean): String {
        val zs = f.zona ?: return hablar(f, en)
        val que = if (f.metros != null)
            HablaTramos.metros(f.metros.toInt(), en) ?: HablaTramos.minutosYSegundos(f.segundos ?: 0, en)
        else HablaTramos.minutosYSegundos(f.segundos ?: 0, en)
        val zonas = zs.zonas
        return when {
            f.tipo == "calentar" || f.tipo == "enfriar" ->
                "${HablaTramos.tramo(f.tipo, en)}, $que. ${HablaTramos.suaveZona(zonas, en)}"
            // Recuperación suave: técnica y zonas, luego la duración.
            f.suave == true -> {
                val mediaCinta = f.tipo == "andar" || deporte == "andar"
                val bici = !mediaCinta && deporte == "bici"
                "${HablaTramos.recupera(mediaCinta, bici, f.tipo == "trotar" || f.tipo == "suave", en)} ${HablaTramos.enZonas(zonas, en)}. $que"
            }
            else -> "${HablaTramos.tramo(f.tipo, en)}, $que. ${HablaTramos.enZonasFrase(zonas, en)}"
        }
    }

    // MARK: - Copia (para recuperar el motor con recuperar())

    fun copia(): Map<String, Any?> = mapOf(
        "plan" to plan.aMapa(), "deporte" to deporte, "indice" to indice,
        "tipoActual" to tipoActual, "inicioT" to inicioT, "inicioD" to inicioD,
        "terminado" to terminado, "avisado" to avisado,
        "anticipado" to anticipado, "sumaFc" to sumaFc, "nFc" to nFc, "maxFc" to maxFc,
        "hechos" to hechos.map { it.aMapa() },
        "dichos" to dichos.toList()
    )

    companion object {
        fun relojDosCifras(s0: Int): String {
            val s = maxOf(0, s0)
            // Example: 3725 gives "1:02:05", 125 gives "02:05", and negative values give "00:00".
            // Locale.US keeps the digits ASCII.
            return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
            else String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
        }

        /** Distancia de la fase, o su duración si no va por metros. */
        private fun cuanto(f: FaseIntervalo, en: Boolean): String {
            f.metros?.let { se ->
                TipoTramo.distancia(se.toInt(), en)?.let { return it }
            }
            return TipoTramo.duracion(f.segundos ?: 0)
        }

        fun recuperar(c: Map<*, *>): MotorIntervalos? {
            val plan = PlanIntervalos.deMapa(c["plan"] as? Map<*, *>) ?: return null
            val m = MotorIntervalos(plan, c["deporte"] as? String ?: "correr")
            // The private setters are reachable here because the companion belongs to the class.
            m.indice = (c["indice"] as? Number)?.toInt() ?: 0
            m.tipoActual = c["tipoActual"] as? String ?: m.tipoActual
            m.inicioT = (c["inicioT"] as? Number)?.toDouble() ?: 0.0
            m.inicioD = (c["inicioD"] as? Number)?.toDouble() ?: 0.0
            // Any value other than a literal true, including null, reads as false. This overrides
            // whatever init set.
            m.terminado = c["terminado"] == true
            m.avisado = c["avisado"] == true
            m.anticipado = c["anticipado"] == true
            m.sumaFc = (c["sumaFc"] as? Number)?.toDouble() ?: 0.0
            m.nFc = (c["nFc"] as? Number)?.toInt() ?: 0
            m.maxFc = (c["maxFc"] as? Number)?.toInt() ?: 0
            (c["hechos"] as? List<*>)?.forEach { h ->
                (h as? Map<*, *>)?.let { m.hechos.add(TramoHecho.deMapa(it)) }
            }
            (c["dichos"] as? List<*>)?.forEach { id -> (id as? Number)?.toInt()?.let { m.dichos.add(it) } }
            // Copia incoherente: índice más allá de las fases, se da por terminado.
            if (!m.libre && !m.terminado && m.indice >= m.fases.size) { m.terminado = true; m.tipoActual = "enfriar" }
            return m
        }
    }

    enum class Evento { AVISO, CAMBIO, CAMBIO_AUTO, FIN }
}
