/*
 * Records one workout and turns it into timed voice and vibration events. Distance comes from one
 * of three feeds: GPS fixes through lectura, step counts through pasos, or FTMS treadmill totals
 * through maquina. Each feed appends to the shared 30-second window and calls alCambiarDistancia
 * for splits and live records. ajustes sets the objectives and guides, and must run before
 * empezar. After that, tic is called repeatedly to advance the active seconds and speak plan,
 * interval, objective and coach lines, while pausar, seguir, acabarSesion and terminar move
 * estado. Every spoken text goes through juntar, so the avisosVoz mode decides what is actually
 * said; copia and recuperar save and rebuild the whole state.
 */
package com.belradex.fitxo

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Grabación de una actividad: GPS, cinta o máquina FTMS, con avisos de voz y guía de ruta. */
class Grabacion(
    val tipo: String,
    val unidades: UnidadesGps = UnidadesGps(),
    var ingles: Boolean = false,
    var autopausa: Boolean = true,
) {
    /**
     * Moves LISTO to GRABANDO in empezar, between GRABANDO and PAUSADO in pausar and seguir, and
     * to TERMINADO in terminar; descartar goes back to LISTO. Most entry points return an empty
     * EventoGps when called in the wrong state.
     */
    var estado = EstadoGps.LISTO
        private set

    /**
     * Wall-clock start of the recording. While it is null, every feed and tic returns an empty
     * event.
     */
    var inicioMs: Long? = null
        private set
    /**
     * Sum of all closed pauses. Active time is now minus inicioMs minus this: with a start at 0,
     * 60 000 ms of pauses and now at 300 000, the active time is 240 s.
     */
    var pausaTotalMs = 0L
        private set
    /**
     * Start of the pause that is open now. After terminar it also serves as the end timestamp in
     * paraEnviar.
     */
    var pausaDesdeMs: Long? = null
        private set
    /**
     * True only for a pause opened by the autopause; only such a pause is resumed by movement and
     * announced by voice.
     */
    var pausaAuto = false
        private set

    /**
     * Metres so far, summed from the GPS filter, the pedometer or the machine increments,
     * whichever feed is active. After terminar on a treadmill, corregirDistancia may replace it.
     */
    var distancia = 0.0
        private set

    /**
     * Whole active seconds. Only tic advances it; acabarSesion and terminar may clamp it back to
     * the session end.
     */
    var segundos = 0
        private set
    // GPS samples: [lat, lon, altitude, t] relative to start
    val puntos = mutableListOf<List<Double>>()
    /**
     * The objective in force, or null when none of the four supported objectives applies.
     */
    var salida: SalidaGps? = null
        private set
    var motor: MotorIntervalos? = null
        private set
    var guiaPlan: GuiaPlan? = null
        private set
    var planId: String? = null
        private set
    var planN: Int? = null
        private set
    var rotuloPlan: String? = null
        private set
    /**
     * Route guidance; it is never set on a treadmill, and a route needs at least two points.
     */
    var guia: GuiaRuta? = null
        private set
    /**
     * Reference pairs of (metres, seconds) used by frenteSegundos. They must rise by distance for
     * the interpolation to make sense.
     */
    var perfil: List<Pair<Double, Double>> = emptyList()
        private set
    /**
     * Set once a planned session has ended. While it is set and sigue is false, GPS fixes are
     * dropped and terminar caps the time at its finS.
     */
    var esperaFin: EsperaFin? = null
        private set
    /**
     * Voice mode. Its sale check in juntar decides which phrase classes are spoken.
     */
    var avisosVoz: AvisosVozGps = AvisosVozGps.NORMAL

    /**
     * Smooths GPS distance for the sport. It is rebuilt by empezar and switched by cambiarDeporte
     * and recuperar.
     */
    private var filtro = FiltroGps(tipo)
    // Última lectura GPS aceptada.
    private var ultimo: LecturaGps? = null
    /**
     * Splits every 1000 m, whatever the user's units. These are the ones sent as splits; spoken
     * splits come from cuentaUnidad.
     */
    private var cuenta = CuentaKm(1000.0)
    // Parciales en la unidad del usuario (km/mi).
    private var cuentaUnidad = CuentaKm(unidades.metrosPorUnidad)
    // Desnivel acumulado.
    private var desnivelC = CuentaDesnivel()
    /**
     * Only the climb is exposed, not the descent.
     */
    val desnivel get() = desnivelC.sube
    // Desde cuándo se está quieto, para la autopausa.
    private var quietoDesdeMs: Long? = null
    /**
     * Trimmed on every append to at most 30 s of span. It feeds current pace, current speed and
     * velocidadVentana.
     */
    private val ventana = ArrayDeque<Pair<Double, Double>>() // (t, distancia) últimos 30 s
    /**
     * Remembers which objective warnings have already been given. ajustes replaces it so they do
     * not carry over between setups.
     */
    private var avisos = AvisosObjetivo()
    // El aviso de inicio ya se dio en explicarAntes().
    private var inicioDicho = false
    /**
     * The sport in force after any switch of sport within the session; otherwise the sport the
     * recording was created with.
     */
    val deporte: String get() = cambios?.actual ?: tipo

    // Corriendo en la cinta: sin GPS, distancia por pasos o por la máquina.
    var cinta = false
        private set
    var conPasos = false
        private set
    private var podometro = PodometroCinta()
    /**
     * Metres per step, used by the pedometer to turn step counts into distance.
     */
    var zancada = CintaGps.zancada(null)
    // La máquina (FTMS) manda la distancia, por encima de los pasos.
    var maquinaManda = false
        private set
    var huboMaquina = false
        private set
    /**
     * Set when the machine drops while recording or paused. Together with huboMaquina it decides
     * pideDistanciaCinta.
     */
    var maquinaPerdidaAMitad = false
        private set
    var velocidadMaquina: Double? = null
        private set
    var inclinacionMaquina: Double? = null
        private set
    /**
     * Turns the machine's running total into increments that are added to distancia.
     */
    private var cuentaMaquina = FtmsCinta.Cuenta()
    /**
     * Distance measured at terminar on the treadmill. Corrections are compared against it and fall
     * back to it.
     */
    var distanciaMedida = 0.0
        private set
    var distanciaCorregida: Double? = null
        private set
    val pideDistanciaCinta: Boolean get() =
        FtmsCinta.pideDistanciaAMano(cinta, huboMaquina, maquinaPerdidaAMitad)
    /**
     * When true, Recalcular guide events are passed up to the caller and leaving the route is
     * announced as recalculating.
     */
    var recalculaPorCalles = false
    /**
     * Text shown after an objective is met. tic clears it 20 s later.
     */
    var avisoMeta: String? = null
        private set
    // Hasta cuándo se muestra el aviso de meta cumplida.
    private var avisoMetaHastaMs = 0L
    // Pulso en vivo.
    var pulso: Int? = null
    // Zonas de pulso: (máximo, umbral).
    var zonas: Pair<Int, Double>? = null
        private set
    /**
     * Coach lines. empezar recreates it with a random seed from 0 to 11.
     */
    private var entrenador = GuiaEntrenadorGps()
    // Segundo del último aviso de voz soltado.
    private var ultimaVozS = -1000.0
    // Cambios de deporte dentro de la sesión.
    var cambios: CambiosDeporte? = null
        private set
    /**
     * Live records. This is null when there are no marcas or while the sport differs from tipo.
     */
    private var records: RecordsEnDirecto? = null
    /**
     * Keys are turned into strings in copia and read back through RecordsEnDirecto.deMapa.
     */
    private var marcas: Map<Int, Int> = emptyMap()

    /**
     * Makes the half-session notice fire once per recording.
     */
    private var mitadSesionDicha = false
    /**
     * Counts consecutive fast fixes during an autopause; two in a row resume recording.
     */
    private var moviendose = 0

    /**
     * cambios exists only when empezar allowed it, that is off the treadmill and when
     * CambiosDeporte.sePuede agrees. No switch is allowed while a session end is pending.
     */
    val puedeCambiarDeporte: Boolean
        get() = cambios != null && (estado == EstadoGps.GRABANDO || estado == EstadoGps.PAUSADO) && esperaFin == null

    /**
     * Per-kilometre splits, independent of the user's units.
     */
    val parciales: List<Double> get() = cuenta.parciales

    val parcialesUnidad get() = cuentaUnidad.parciales

    /**
     * Drops altitude and time, keeping only latitude and longitude.
     */
    val ruta: List<Pair<Double, Double>>
        get() = puntos.map { it[0] to it[1] }

    // Velocidad máxima creíble entre dos lecturas (m/s).
    private val velMax get() = if (tipo == "bici") 25.0
        else if (deporte == "andar") 4.0
        else 12.0
    // Umbral de velocidad de la autopausa (m/s).
    private val umbral get() = if (tipo == "bici") 1.4 else 0.6

    /**
     * With more than one sport segment, it cuts the route by point index; hasta is inclusive,
     * hence the +1. Otherwise it gives one trace labelled with the current sport, or nothing with
     * fewer than two points.
     */
    val trazos: List<Pair<String, List<Pair<Double, Double>>>>
        get() {
            val ruta = ruta
            cambios?.takeIf { it.tramos.size > 1 }?.let { tr ->
                return tr.trazos(ruta.size)
                    .map { it.tipo to ruta.subList(it.desde, it.hasta + 1) }
            }
            return if (ruta.size > 1) listOf(deporte to ruta) else emptyList()
        }

    private val discreto get() = avisosVoz == AvisosVozGps.DISCRETO

    /**
     * It has to run before empezar, because empezar reads motor and guiaPlan to decide whether
     * sport switches are possible. It also resets the objective warnings, the pending session end,
     * the goal notice and the early-start flag.
     */
    fun ajustes(
        s: SalidaGps?,
        plan: PlanCorrer? = null,
        ruta: RutaGuiada? = null,
        perfil: List<Pair<Double, Double>> = emptyList(),
        zonas: Pair<Int, Double>? = null,
        marcas: Map<Int, Int> = emptyMap(),
        cinta: Boolean = false,
    ) {
        this.marcas = marcas
        // La cinta solo vale para correr.
        this.cinta = cinta && tipo == "correr"
        // This is the objective as it applies given whether the plan has a session today. Only the
        // four listed objectives keep salida; the !! cannot fail, since null is not in the set.
        val sal = s?.efectivo(plan?.haySesion == true)
        val salida = s?.takeIf { sal in setOf(
            ObjetivoGps.INTERVALOS, ObjetivoGps.DISTANCIA, ObjetivoGps.TIEMPO, ObjetivoGps.VELOCIDAD,
        ) }
            ?.copy(objetivo = sal!!)
        this.salida = salida
        // An interval engine is built only for interval objectives whose definition is valid.
        this.motor = salida?.takeIf { it.objetivo == ObjetivoGps.INTERVALOS }
            ?.intervalos?.takeIf { it.valido }?.let { MotorIntervalos(it, tipo) }
        // Unos intervalos sin tramos válidos se quedan sin objetivo.
        if (this.salida?.objetivo == ObjetivoGps.INTERVALOS && motor == null) {
            this.salida = null
        }
        // Plan guidance applies only to a PLAN objective, when running and when the plan has a
        // session.
        val pl = plan?.takeIf { sal == ObjetivoGps.PLAN && it.haySesion && tipo == "correr" }
        this.guiaPlan = pl?.let { GuiaPlan(it.intervalos) }
        this.planId = pl?.id
        this.planN = pl?.n
        this.rotuloPlan = pl?.let { RotuloPlan.directo(it.nombre, it.titulo) }
        // Cinta: sin ruta que guiar ni perfil.
        this.guia = if (this.cinta) null else ruta?.takeIf { it.puntos.size >= 2 }
            ?.let { GuiaRuta(it, tipo) }
        this.perfil = if (this.cinta) emptyList() else perfil
        this.zonas = zonas
        // Fresh objective warnings, so a previous setup leaves no spent warnings behind.
        avisos = AvisosObjetivo()
        esperaFin = null; avisoMeta = null; inicioDicho = false
        // Intervalos y cinta van sin autopausa.
        if (motor != null || this.cinta) this.autopausa = false
    }

    /** Junta las frases que deja salir el modo de avisos en un solo texto. */
    private fun juntar(fr: List<FraseGps>): String? =
        fr.filter { it.texto.isNotBlank() && avisosVoz.sale(it.clase) }
            .joinToString(" ") { it.texto.trim() }.takeIf { it.isNotEmpty() }
            .also { if (it != null) ultimaVozS = segundos.toDouble() }

    /**
     * Short form of plan step i; null when i is outside the steps.
     */
    private fun planDiscreto(gp: GuiaPlan, i: Int): String? =
        gp.intervalos.getOrNull(i)?.let {
            HablaAvisos.ahoraTramo(it.tipo, HablaGps.tiempoSalida(it.segundos, ingles), it.zona, ingles)
        }

    /**
     * Describes a phase by metres when it has them, otherwise by time, with 0 s when segundos is
     * null. The inner elvis also falls back to time when the metres text comes back null.
     */
    private fun motorDiscreto(m: MotorIntervalos, i: Int): String? =
        m.fases.getOrNull(i)?.let { f ->
            HablaAvisos.ahoraTramo(
                f.tipo,
                f.metros?.let { HablaTramos.metros(it.toInt(), ingles)
                    ?: HablaTramos.minutosYSegundos(f.segundos ?: 0, ingles) }
                    ?: HablaTramos.minutosYSegundos(f.segundos ?: 0, ingles),
                f.zona?.zonas, ingles,
            )
        }

    /** Voz de la velocidad a poner en la cinta para el tramo i del plan. */
    private fun vozCintaPlan(i: Int): String? {
        if (!cinta) return null
        val st = guiaPlan?.intervalos?.getOrNull(i) ?: return null
        return CintaGps.voz(st.rapidoS, st.lentoS, unidades, ingles)
    }

    /** Voz de la velocidad a poner en la cinta al empezar. */
    private fun vozCintaInicio(): String? {
        if (!cinta) return null
        vozCintaPlan(0)?.let { return it }
        val sal = salida ?: return null
        if (sal.objetivo != ObjetivoGps.VELOCIDAD) return null
        return CintaGps.voz(sal.kmObjS, sal.kmObjS, unidades, ingles)
    }

    /** Aviso antes de empezar: qué viene. Null si no hay nada que avisar. */
    fun explicarAntes(): String? {
        val v = if (discreto) {
            motor?.let { m ->
                if (m.libre) HablaAvisos.ahoraTramo(m.tipoActual, null, null, ingles)
                else motorDiscreto(m, 0)
            } ?: guiaPlan?.let { gp ->
                gp.explicarAntes(ingles)
                // In discreto mode the block's value is this short form; the full explanation
                // above is computed but its text is not used.
                planDiscreto(gp, 0)
            }
        } else {
            motor?.vozInicio(ingles) ?: guiaPlan?.explicarAntes(ingles)
        }
        if (v == null) return null
        inicioDicho = true
        return listOfNotNull(v, vozCintaInicio()).joinToString(" ")
    }

    /**
     * Resets all counters, filters, the window and the machine fields, then builds sport switching
     * only off the treadmill and live records only when there are marcas. It picks the opening
     * voice and clears inicioDicho after reading it, so a later empezar speaks again.
     */
    fun empezar(ahoraMs: Long): EventoGps {
        inicioMs = ahoraMs; pausaTotalMs = 0; pausaDesdeMs = null
        pausaAuto = false; distancia = 0.0; segundos = 0; puntos.clear()
        ventana.clear(); ultimo = null; quietoDesdeMs = null
        filtro = FiltroGps(tipo)
        cuenta = CuentaKm(1000.0); cuentaUnidad = CuentaKm(unidades.metrosPorUnidad); desnivelC = CuentaDesnivel()
        estado = EstadoGps.GRABANDO
        this.cambios = if (!cinta && CambiosDeporte.sePuede(tipo, motor != null || guiaPlan != null))
            CambiosDeporte(tipo, ahoraMs) else null
        records = if (marcas.isEmpty()) null else RecordsEnDirecto(marcas)
        podometro = PodometroCinta(); conPasos = false
        distanciaMedida = 0.0; distanciaCorregida = null
        maquinaManda = false; huboMaquina = false; maquinaPerdidaAMitad = false
        velocidadMaquina = null; inclinacionMaquina = null; cuentaMaquina = FtmsCinta.Cuenta()
        // Random coach variant from 0 to 11.
        entrenador = GuiaEntrenadorGps((0 until 12).random())
        ultimaVozS = -1000.0
        mitadSesionDicha = false
        // Order of precedence: already said, then interval engine, then plan, then a generic
        // start.
        val v = when {
            inicioDicho -> null // ya dicho en explicarAntes()
            motor != null -> if (discreto) motor!!.let { m ->
                if (m.libre) HablaAvisos.ahoraTramo(m.tipoActual, null, null, ingles)
                else motorDiscreto(m, 0)
            } else motor!!.vozInicio(ingles)
            // alEmpezar is still called in discreto mode, even though its text is then replaced by
            // the short form.
            guiaPlan != null -> guiaPlan!!.alEmpezar(ingles)
                .let { if (discreto) planDiscreto(guiaPlan!!, 0) else it }
            else -> HablaGps.empezamos(ingles)
        }
        val vozCinta = if (inicioDicho) null else vozCintaInicio()
        inicioDicho = false
        // Route summary with no speed yet, hence the null.
        val vozRuta = guia?.let { HablaGuia.rutaDe(it.largo, it.segundosQuedan(null), unidades, ingles) }
        val todo = juntar(listOfNotNull(
            v?.let { FraseGps(it, ClaseAvisoGps.Empieza) },
            vozCinta?.let { FraseGps(it, ClaseAvisoGps.Empieza) },
            vozRuta?.let { FraseGps(it, ClaseAvisoGps.Navegacion) },
        ))
        return EventoGps(todo)
    }

    /**
     * Only from GRABANDO. Clearing ultimo means the first fix after the pause only seeds the
     * filter, so ground covered while paused is never added.
     */
    fun pausar(ahoraMs: Long, auto: Boolean = false): EventoGps {
        if (estado != EstadoGps.GRABANDO) return EventoGps()
        pausaDesdeMs = ahoraMs
        estado = EstadoGps.PAUSADO
        pausaAuto = auto
        ultimo = null
        if (cinta) podometro.cerrar()
        // Solo la pausa automática se anuncia por voz.
        val texto = if (auto) juntar(listOf(FraseGps(HablaGps.pausaAutomatica(ingles), ClaseAvisoGps.Pausa))) else null
        return EventoGps(texto, auto)
    }

    /**
     * Adds the pause length: a pause from 100 000 to 130 000 ms adds 30 000. It also resets the
     * autopause counters and restarts the climb count, so altitude changed during the pause does
     * not count.
     */
    fun seguir(ahoraMs: Long): EventoGps {
        if (estado != EstadoGps.PAUSADO) return EventoGps()
        val desde = pausaDesdeMs
        if (desde != null) pausaTotalMs += ahoraMs - desde
        val voz = pausaAuto
        pausaDesdeMs = null; pausaAuto = false; quietoDesdeMs = null; moviendose = 0
        estado = EstadoGps.GRABANDO
        desnivelC.reiniciar()
        // Solo se anuncia la vuelta de una pausa automática.
        val texto = if (voz) juntar(listOf(FraseGps(HablaGps.seguimos(ingles), ClaseAvisoGps.Pausa))) else null
        return EventoGps(texto, false, voz)
    }

    /**
     * Marks the wait as continued, so terminar no longer caps the time and lectura accepts fixes
     * again, then resumes like a normal pause.
     */
    fun seguirTrasLaSesion(ahoraMs: Long): EventoGps {
        val espera = esperaFin ?: return EventoGps()
        espera.sigue = true
        return seguir(ahoraMs)
    }

    /**
     * Opening a pause at now fixes the end moment that paraEnviar later reads. This happens before
     * the state check, but only when recording.
     */
    fun terminar(ahoraMs: Long): EventoGps {
        if (estado == EstadoGps.GRABANDO) pausaDesdeMs = ahoraMs
        if (estado != EstadoGps.GRABANDO && estado != EstadoGps.PAUSADO) return EventoGps()
        // Con la sesión ya acabada, el tiempo cuenta solo hasta su final.
        esperaFin?.let { if (!it.sigue && segundos > it.finS) segundos = it.finS }
        motor?.cerrar(segundos.toDouble(), distancia)
        if (cinta) { podometro.cerrar(); distanciaMedida = distancia }
        estado = EstadoGps.TERMINADO
        esperaFin = null
        avisoMeta = null
        // The coach's closing line uses a random variant from 0 to 2.
        val texto = if (avisosVoz == AvisosVozGps.ENTRENADOR)
            GuiaEntrenadorGps.cierre(distancia, segundos, tipo, unidades, ingles, (0 until 3).random())
            else HablaGps.recorridoTerminado(distancia, segundos, unidades, ingles)
        return EventoGps(texto)
    }

    /** Distancia corregida a mano en la cinta; solo vale si difiere al menos 10 m de la medida. */
    fun corregirDistancia(m: Double?) {
        if (!cinta || estado != EstadoGps.TERMINADO) return
        distanciaCorregida = m?.takeIf { it.isFinite() && it > 0 && abs(it - distanciaMedida) >= 10.0 }
        distancia = distanciaCorregida ?: distanciaMedida
    }

    /**
     * acumulados is the running step total. conPasos is set even when the machine is in charge, so
     * step tracking is known to have worked.
     */
    fun pasos(acumulados: Double, ahoraMs: Long): EventoGps {
        val inicio = inicioMs ?: return EventoGps()
        if (!cinta || estado != EstadoGps.GRABANDO || !acumulados.isFinite()) return EventoGps()
        conPasos = true
        // Con la máquina mandando, los pasos no suman.
        if (maquinaManda) return EventoGps()
        val m = podometro.pasos(acumulados, zancada)
        // Distance only grows; a step reading that gives no more metres is ignored.
        if (m <= distancia) return EventoGps()
        distancia = m
        // Active seconds, never below 0.
        val t = max(0.0, (ahoraMs - inicio - pausaTotalMs) / 1000.0)
        ventana.addLast(t to distancia)
        while (ventana.isNotEmpty() && t - ventana.first().first > 30.0) ventana.removeFirst()
        val captura = alCambiarDistancia(t) ?: return EventoGps()
        return EventoGps(juntar(captura.first), false, false, captura.second)
    }

    /** Lectura de la máquina (FTMS): su distancia manda sobre pasos y GPS. */
    fun maquina(l: FtmsCinta.Lectura, ahoraMs: Long): EventoGps {
        val inicio = inicioMs ?: return EventoGps()
        // && binds tighter than ||: this returns when it is not a treadmill, or when the state is
        // neither recording nor paused.
        if (!cinta || estado != EstadoGps.GRABANDO && estado != EstadoGps.PAUSADO) return EventoGps()
        l.velocidad?.let { velocidadMaquina = it }
        l.inclinacion?.let { inclinacionMaquina = it }
        val total = l.distanciaTotal ?: return EventoGps()
        // The first total takes over from the pedometer. cuentaMaquina.perdida() is called at
        // every change of who is in charge, here and in maquinaPerdida.
        if (!maquinaManda) {
            maquinaManda = true
            huboMaquina = true
            cuentaMaquina.perdida()
        }
        val corre = estado == EstadoGps.GRABANDO
        val m = cuentaMaquina.lectura(total, ahoraMs / 1000.0, corre)
        // The counter returns an increment; zero or negative increments add nothing.
        if (m <= 0.0) return EventoGps()
        distancia += m
        val t = max(0.0, (ahoraMs - inicio - pausaTotalMs) / 1000.0)
        ventana.addLast(t to distancia)
        while (ventana.isNotEmpty() && t - ventana.first().first > 30.0) ventana.removeFirst()
        val captura = alCambiarDistancia(t) ?: return EventoGps()
        return EventoGps(juntar(captura.first), false, false, captura.second)
    }

    /** La máquina se perdió: se vuelve a contar por pasos desde la distancia acumulada. */
    fun maquinaPerdida() {
        if (!maquinaManda) return
        maquinaManda = false
        velocidadMaquina = null
        inclinacionMaquina = null
        if (estado == EstadoGps.GRABANDO || estado == EstadoGps.PAUSADO) maquinaPerdidaAMitad = true
        cuentaMaquina.perdida()
        podometro = PodometroCinta(distancia)
    }

    /**
     * Back to LISTO, dropping objectives and guides. Treadmill and machine fields stay as they are
     * until empezar resets them.
     */
    fun descartar() {
        estado = EstadoGps.LISTO
        inicioMs = null; pausaDesdeMs = null; pausaTotalMs = 0
        distancia = 0.0; segundos = 0; puntos.clear(); ventana.clear()
        cuenta = CuentaKm(1000.0); cuentaUnidad = CuentaKm(unidades.metrosPorUnidad); desnivelC = CuentaDesnivel()
        salida = null; motor = null; guiaPlan = null; planId = null; planN = null
        rotuloPlan = null; guia = null; perfil = emptyList()
        esperaFin = null; avisoMeta = null; cambios = null; records = null
    }

    /**
     * While recording, the switch time is the larger of the last tic and the live elapsed time:
     * with segundos 120 and 120.7 s live, it is placed at 120.7. Live records restart from (desde,
     * distancia) only when returning to the recording's own sport.
     */
    fun cambiarDeporte(ahoraMs: Long): EventoGps {
        val cb = cambios ?: return EventoGps()
        val inicio = inicioMs ?: return EventoGps()
        if (!puedeCambiarDeporte) return EventoGps()
        val desde = if (estado == EstadoGps.GRABANDO)
            maxOf(segundos.toDouble(), (ahoraMs - inicio - pausaTotalMs) / 1000.0)
        else segundos.toDouble()
        val nuevo = cb.cambiar(ahoraMs, desde, distancia, puntos.size)
        filtro.cambiarDeporte(nuevo)
        // Los récords solo siguen en el deporte de la grabación.
        records = if (nuevo == tipo && marcas.isNotEmpty())
            RecordsEnDirecto(marcas, desde to distancia) else null
        // Stillness measured in the previous sport does not carry into the new one.
        quietoDesdeMs = null

        return EventoGps(
            juntar(listOf(FraseGps(CambiosDeporte.voz(nuevo, ingles), ClaseAvisoGps.Accion))),
            false, false, VibraGps.AVISO,
        )
    }

    fun lineaTramo(en: Boolean) = cambios?.lineaEnCurso(unidades, segundos.toDouble(), distancia, en)

    /**
     * A periodic clock. It expires the goal notice, and while paused with a session-end wait it
     * reports when to save. Otherwise it advances segundos and gathers plan, interval,
     * half-session, objective and coach phrases into one event.
     */
    fun tic(ahoraMs: Long): EventoGps {
        val inicio = inicioMs ?: return EventoGps()
        avisoMeta?.let { if (ahoraMs >= avisoMetaHastaMs) avisoMeta = null }
        // Sesión acabada en pausa: toca guardar cuando vence la espera.
        if (estado == EstadoGps.PAUSADO) {
            esperaFin?.let { espera ->
                if (espera.tocaGuardar(ahoraMs)) {
                    // The fifth argument set to true is the request to save the recording.
                    return EventoGps(null, false, false, null, true)
                }
            }
        }
        if (estado != EstadoGps.GRABANDO) return EventoGps()
        val antes = segundos
        // For 65 900 ms of active time this gives 65 s.
        segundos = ((ahoraMs - inicio - pausaTotalMs) / 1000).toInt().coerceAtLeast(0)
        // Repeat calls within the same second do nothing, except at second 0, so the start is not
        // skipped.
        if (segundos == antes && antes > 0) return EventoGps()
        var vibra: VibraGps? = null
        val fr = mutableListOf<FraseGps>()
        // A marca means a countdown phrase. Without one, the phrase announces a new step, in short
        // form under discreto and followed by the treadmill speed.
        guiaPlan?.let { gp ->
            val s = gp.tic(segundos, ingles)
            s.frase?.let { frase ->
                val marca = s.marca
                val ind = s.indice
                if (marca != null) {
                    fr.add(FraseGps(frase, ClaseAvisoGps.CuentaTramo(marca)))
                } else {
                    val texto = (if (discreto && ind != null) planDiscreto(gp, ind) else null) ?: frase
                    fr.add(FraseGps(texto, ClaseAvisoGps.Tramo))
                    if (ind != null) vozCintaPlan(ind)?.let { fr.add(FraseGps(it, ClaseAvisoGps.Tramo)) }
                }
            }
            vibra = if (s.vibrar) VibraGps.AVISO else null
            // The plan's end returns at once through acabarSesion, and phrases gathered so far in
            // this tick are dropped.
            s.finS?.let { return acabarSesion(it, ahoraMs) }
        }
        motor?.let { m ->
            val t = segundos.toDouble()
            val ev = m.tic(t, distancia, pulso)
            // The next step is spoken early by as long as its phrase takes to say. When it is, the
            // time countdown is skipped in this tick.
            val siguiente = m.siguienteAnticipable
            // Voz del siguiente tramo, adelantada lo que dura decirla.
            val previo = siguiente?.let { i ->
                val voz = m.vozTramo(i, ingles)
                if (m.anticipo(t, AnticipoVoz.adelanto(AnticipoVoz.duracion(voz))) != null) {
                    if (discreto) motorDiscreto(m, i) ?: voz else voz
                } else null
            }
            val pendiente = if (previo == null) m.avisoTiempo(t) else null
            previo?.let { fr.add(FraseGps(it, ClaseAvisoGps.Tramo)) }
            when (ev) {
                MotorIntervalos.Evento.CAMBIO, MotorIntervalos.Evento.CAMBIO_AUTO -> {
                    vibra = VibraGps.AVISO
                    // Si el cambio ya se anticipó, solo queda la cuenta en el automático.
                    if (m.cambioAnticipado) {
                        if (ev == MotorIntervalos.Evento.CAMBIO_AUTO) fr.add(
                            FraseGps(HablaTramos.avisoTiempo(1, ingles), ClaseAvisoGps.CuentaTramo(1)))
                    } else {
                        val s = (if (discreto && !m.libre && !m.terminado) motorDiscreto(m, m.indice) else null)
                            ?: m.vozCambio(ingles)
                        fr.add(FraseGps(s, ClaseAvisoGps.Tramo))
                    }
                }
                // The end time is the end of the last completed phase, or now when there is none,
                // rounded to whole seconds.
                MotorIntervalos.Evento.FIN -> {
                    val final = m.hechos.lastOrNull()
                        ?.let { it.desdeS + it.segundos } ?: t
                    return acabarSesion(final.roundToInt(), ahoraMs)
                }
                MotorIntervalos.Evento.AVISO -> {
                    vibra = VibraGps.AVISO
                    pendiente?.let {
                        fr.add(FraseGps(HablaTramos.avisoTiempo(it, ingles), ClaseAvisoGps.CuentaTramo(it)))
                    }
                }
                null -> pendiente?.let {
                    fr.add(FraseGps(HablaTramos.avisoTiempo(it, ingles), ClaseAvisoGps.CuentaTramo(it)))
                }
            }
        }
        // Aviso de mitad de sesión en sesiones de 10 min o más.
        val totalSesion = guiaPlan?.totalS ?: motor?.takeIf { !it.libre }?.plan?.totalS ?: 0
        if (!mitadSesionDicha && totalSesion >= 600 && segundos >= totalSesion / 2) {
            mitadSesionDicha = true
            fr.add(FraseGps(
                if (discreto) HablaAvisos.mitadDe(totalSesion, ingles) else HablaAvisos.mitadSesion(ingles),
                ClaseAvisoGps.MitadSesion,
            ))
        }
        // Interval objectives are handled by the engine, not here. MITAD and CUMPLIDO set their
        // own vibration, while other warnings vibrate only if nothing was set yet.
        salida?.takeIf { it.objetivo != ObjetivoGps.INTERVALOS }?.let { sal ->
            avisos.tic(
                sal, segundos.toDouble(), distancia, cuentaUnidad.tUltimoKm, cuentaUnidad.parciales.size,
                kmhVentana, unidades, ingles,
            ).forEach { a ->
                fr.add(FraseGps(a.voz, claseDe(a.tipo)))
                when (a.tipo) {
                    AvisoObjetivo.Tipo.MITAD -> vibra = VibraGps.MITAD
                    AvisoObjetivo.Tipo.CUMPLIDO -> vibra = VibraGps.EXITO
                    else -> if (vibra == null) vibra = VibraGps.AVISO
                }
                if (a.tipo == AvisoObjetivo.Tipo.CUMPLIDO) {
                    // The goal text is shown for 20 s after being met.
                    avisoMeta = MetaCumplida.aviso(sal, unidades, guia != null, ingles)
                    avisoMetaHastaMs = ahoraMs + 20_000
                }
            }
        }
        // El entrenador solo habla si no sale ningún otro aviso.
        if (fr.none { avisosVoz.sale(it.clase) }) entrenadorAhora()?.let { fr.add(FraseGps(it, ClaseAvisoGps.Entrenador)) }
        val todo = juntar(fr)
        return EventoGps(todo, false, false, vibra)
    }

    /**
     * Maps each objective warning to the voice class the mode filter checks.
     */
    private fun claseDe(t: AvisoObjetivo.Tipo): ClaseAvisoGps = when (t) {
            AvisoObjetivo.Tipo.MITAD -> ClaseAvisoGps.MitadMeta
            AvisoObjetivo.Tipo.CUMPLIDO -> ClaseAvisoGps.ObjetivoCumplido
            AvisoObjetivo.Tipo.KM_BIEN, AvisoObjetivo.Tipo.KM_MAL -> ClaseAvisoGps.Km
            AvisoObjetivo.Tipo.MAS_RAPIDO -> ClaseAvisoGps.RitmoMeta
            AvisoObjetivo.Tipo.ULTIMO -> ClaseAvisoGps.UltimoKm
            AvisoObjetivo.Tipo.UN_MINUTO -> ClaseAvisoGps.UnMinuto
        }

    /** Lo que dice el entrenador ahora. Nulo si no toca. */
    private fun entrenadorAhora(): String? {
        if (avisosVoz != AvisosVozGps.ENTRENADOR || tipo !in setOf("correr", "andar", "bici")) return null
        var zona: ZonasTramo? = null; var rapidoS: Int? = null; var lentoS: Int? = null
        var ordinal: Int? = null; var tipoA: String? = null; var durS: Int? = null; var quedanS: Int? = null
        val gp = guiaPlan
        gp?.actual(segundos)?.let { en ->
            val st = gp.intervalos[en.n - 1]
            rapidoS = st.rapidoS; lentoS = st.lentoS; zona = st.zona
            ordinal = en.n - 1; tipoA = en.tipo; durS = en.dura; quedanS = en.quedan
        }
        motor?.takeIf { !it.libre && !it.terminado && it.indice in it.fases.indices }?.let { m ->
            val fase = m.fases[m.indice]
            zona = fase.zona?.zonas
            fase.segundos?.let { dura ->
                ordinal = m.indice
                tipoA = m.tipoActual
                durS = dura
                // With dura 300, segundos 500 and inicioT 320, 180 s have passed, so 120 s remain.
                quedanS = max(0, (dura - (segundos - m.inicioT)).roundToInt())
            }
        }
        val salida = this.salida
        // Un objetivo de velocidad da el rango de ritmo.
        if (rapidoS == null && salida != null && salida.objetivo == ObjetivoGps.VELOCIDAD && tipo != "bici") {
            rapidoS = salida.kmObjS - 60
            lentoS = salida.kmObjS
        }
        // Ritmo actual en s/km, con al menos 20 m en la ventana.
        val ritmoActualS = actual?.takeIf { it.first > 20.0 }?.let { it.second / (it.first / 1000) }
        val distanciaObj = salida?.takeIf { it.objetivo == ObjetivoGps.DISTANCIA }?.let { it.km * 1000 }
        val distanciaFalta = salida?.takeIf { it.objetivo == ObjetivoGps.DISTANCIA }
            ?.let { max(0.0, it.km * 1000 - distancia) }
        val tiempoObj = salida?.takeIf { it.objetivo == ObjetivoGps.TIEMPO }?.let { it.minutos * 60 }
        val tiempoFalta = salida?.takeIf { it.objetivo == ObjetivoGps.TIEMPO }
            ?.let { max(0, it.minutos * 60 - segundos) }
        // Metres to the next split in the user's unit: with 2 splits in km and 2350 m done, 3000 -
        // 2350 = 650.
        val faltaUnidad = unidades.metrosPorUnidad * (cuentaUnidad.parciales.size + 1) - distancia
        // 0.0 is what puntos stores when a fix has no altitude, so it is treated as none.
        val altitud = if (cinta) null else puntos.lastOrNull()?.getOrNull(2)?.takeIf { it != 0.0 }
        val cercaGiro = guia?.getProximo()?.let { it.third < (if (tipo == "bici") 250 else 150) } ?: false
        val m = GuiaEntrenadorGps.Momento(
            segundos.toDouble(), distancia, deporte, unidades, ingles,
            ritmoActualS, rapidoS, lentoS, zonaPulso, zona, ordinal, tipoA, durS, quedanS,
            distanciaObj, distanciaFalta, tiempoObj, tiempoFalta,
            faltaUnidad, altitud, segundos - ultimaVozS, cercaGiro,
        )
        return entrenador.tic(m)
    }

    /**
     * A planned session has ended. The recording is put on hold in PAUSADO with esperaFin, so tic
     * can later ask to save it or seguirTrasLaSesion can continue. It runs once: with a wait
     * already set, it does nothing.
     */
    private fun acabarSesion(finS: Int, ahoraMs: Long): EventoGps {
        val inicio = inicioMs ?: return EventoGps()
        if (esperaFin != null || estado != EstadoGps.GRABANDO) return EventoGps()
        // This is the real end instant, capped at now. With inicio 0, 10 000 ms of pauses and finS
        // 1800, it is 1 810 000; a tic at 1 812 000 puts those 2 s inside the pause.
        val finMs = minOf(ahoraMs, inicio + pausaTotalMs + finS * 1000L)
        esperaFin = EsperaFin(finS, finMs)
        if (segundos > finS) segundos = finS
        pausaDesdeMs = finMs
        estado = EstadoGps.PAUSADO
        pausaAuto = false
        ultimo = null; if (cinta) podometro.cerrar()
        val aviso = if (discreto) HablaAvisos.sesionTerminadaCorta(ingles)
            else HablaTramos.sesionTerminada(ingles)
        return EventoGps(
            juntar(listOf(FraseGps(aviso, ClaseAvisoGps.FinSesion))),
            false, false, VibraGps.EXITO, false, true,
        )
    }

    /** Cierra el tramo actual y pasa al siguiente. Solo grabando y con motor. */
    fun pasarTramo(): EventoGps {
        val m = motor ?: return EventoGps()
        if (estado != EstadoGps.GRABANDO) return EventoGps()
        val ev = m.pasar(segundos.toDouble(), distancia) ?: return EventoGps()
        if (ev == MotorIntervalos.Evento.FIN) {
            return EventoGps(juntar(listOf(FraseGps(HablaTramos.intervalosFin(ingles), ClaseAvisoGps.Accion))), false, false, VibraGps.AVISO)
        }
        return EventoGps(juntar(listOf(FraseGps(m.vozCambio(ingles), ClaseAvisoGps.Accion))), false, false, VibraGps.AVISO)
    }

    fun quitarGuia() { guia = null }

    /**
     * The guide is placed on the last accepted fix, and its remaining time uses the window speed,
     * which may be null.
     */
    fun ponerGuia(r: RutaGuiada): EventoGps {
        if (r.puntos.size < 2) return EventoGps()
        val g = GuiaRuta(r, tipo)
        guia = g
        // Sitúa la guía con la última posición conocida.
        ultimo?.let { g.lectura(it.lat, it.lon, it.precision, segundos.toDouble()) }
        val voz = HablaGuia.rutaDe(g.largo, g.segundosQuedan(velocidadVentana), unidades, ingles)
        return EventoGps(juntar(listOf(FraseGps(voz, ClaseAvisoGps.Navegacion))))
    }

    /** Empalma un camino recalculado con la ruta cuando se va fuera de ella. */
    fun recalculada(camino: List<Pair<Double, Double>>): EventoGps? {
        val g = guia ?: return null
        if (!g.fuera || camino.size < 2) return null
        val nueva = RecalculoRuta.empalmada(g.ruta, camino, min(g.largo, g.progreso + RecalculoRuta.POR_DELANTE))
        if (!g.cambiar(nueva, segundos.toDouble())) return null
        return EventoGps(juntar(listOf(FraseGps(HablaAvisos.rutaNueva(ingles), ClaseAvisoGps.Navegacion))))
    }

    /** Sin recálculo: avisa de la distancia para volver a la ruta. */
    fun sinRecalcular(metros: Double): EventoGps? {
        val g = guia ?: return null
        if (!g.fuera) return null
        val a = g.aLaRuta ?: metros
        return EventoGps(juntar(listOf(FraseGps(HablaGuia.vuelveALaRuta(a, unidades, ingles), ClaseAvisoGps.Navegacion))))
    }

    /**
     * Accepts only fixes with accuracy above 0 and up to 30 m, taken no earlier than 2 s before
     * the start, and never on a treadmill. During a session-end wait, fixes are dropped unless the
     * user continued.
     */
    fun lectura(l: LecturaGps): EventoGps {
        val inicio = inicioMs ?: return EventoGps()
        if (cinta) return EventoGps()
        if (l.precision <= 0.0 || l.precision > 30.0 || l.ms < inicio - 2000) return EventoGps()
        if (estado != EstadoGps.GRABANDO && estado != EstadoGps.PAUSADO) return EventoGps()
        esperaFin?.let { if (!it.sigue) return EventoGps() }
        val ultimo = this.ultimo
        // The device speed is used when present; otherwise it is worked out from the last fix,
        // with at least 0.1 s between them.
        val velocidad = when {
            l.velocidad >= 0.0 -> l.velocidad
            ultimo != null -> FiltroGps.metros(ultimo.lat, ultimo.lon, l.lat, l.lon) /
                max((l.ms - ultimo.ms) / 1000.0, 0.1)
            else -> 0.0
        }
        // Autopausa: 8 s quieto pausa; dos lecturas seguidas en marcha reanudan.
        var reanudado: EventoGps? = null
        // When running (threshold 0.6), slow fixes at 10 000 and 18 000 ms pause the recording at
        // 18 000. Any fast fix resets the stillness clock.
        if (autopausa) {
            if (estado == EstadoGps.GRABANDO) {
                if (velocidad < umbral) {
                    val quieto = quietoDesdeMs
                    if (quieto == null) {
                        quietoDesdeMs = l.ms
                    } else if (l.ms - quieto >= 8000L) {
                        return pausar(l.ms, true)
                    }
                } else {
                    quietoDesdeMs = null
                }
            } else if (estado == EstadoGps.PAUSADO && pausaAuto) {
                // A slow fix resets the count, so it takes two consecutive fast fixes to resume.
                moviendose = if (velocidad > umbral * 1.4) moviendose + 1 else 0
                if (moviendose < 2) return EventoGps()
                moviendose = 0
                reanudado = seguir(l.ms)
            }
        }
        if (estado != EstadoGps.GRABANDO) return EventoGps()
        val t = (l.ms - inicio - pausaTotalMs) / 1000.0
        val frase = reanudado?.frase
        val fr = mutableListOf<FraseGps>()
        var vibra: VibraGps? = null
        // Raw metres only decide whether a fix counts; the distance added is the filter's output.
        if (ultimo != null) {
            val metros = FiltroGps.metros(ultimo.lat, ultimo.lon, l.lat, l.lon)
            val dt = (l.ms - ultimo.ms) / 1000.0
            // Saltos imposibles o lecturas casi en el mismo sitio no cuentan.
            if (dt <= 0.0 || metros / dt > velMax) return EventoGps(frase, false, reanudado != null)
            // Moves under 1 m keep the old ultimo, so small moves add up until they pass 1 m.
            if (metros < 1.0) return EventoGps(frase, false, reanudado != null)
            distancia += filtro.lectura(l.lat, l.lon, l.precision, t)
            l.altitud?.let { desnivelC.gps(it, l.precisionVertical ?: 10.0, t) }
            alCambiarDistancia(t)?.let { (frases, v) ->
                fr.addAll(frases)
                vibra = v
            }
        } else {
            filtro.reiniciar()
            filtro.lectura(l.lat, l.lon, l.precision, t)
        }
        this.ultimo = l
        // Each point is stored as latitude, longitude, altitude (0.0 when missing) and active
        // seconds.
        puntos.add(listOf(l.lat, l.lon, l.altitud ?: 0.0, t))
        ventana.addLast(t to distancia)
        while (ventana.isNotEmpty() && t - ventana.first().first > 30.0) ventana.removeFirst()
        // Recalcular events are never spoken. The last one is kept for the caller, and only when
        // recalculaPorCalles is on.
        var recalcular: EventoGuia.Recalcular? = null
        guia?.let { g ->
            val eventos = g.lectura(l.lat, l.lon, l.precision, t)
            for (e in eventos) {
                if (e is EventoGuia.Recalcular) {
                    if (recalculaPorCalles) recalcular = e
                    continue
                }
                val s = if (e is EventoGuia.Fuera && recalculaPorCalles) HablaAvisos.recalculando(ingles)
                    else g.frase(e, unidades, ingles)
                fr.add(FraseGps(s, ClaseAvisoGps.Navegacion))
            }
            // Turn, off-route and arrival events vibrate unless something else already set a
            // vibration.
            if (eventos.any { it is EventoGuia.Ahora || it is EventoGuia.Fuera || it is EventoGuia.Llegada }) {
                if (vibra == null) vibra = VibraGps.AVISO
            }
        }
        // The resume phrase was already filtered by seguir, so it goes first and unfiltered.
        val texto = listOfNotNull(frase, juntar(fr)).joinToString(" ").takeIf { it.isNotEmpty() }
        return EventoGps(texto, false, reanudado != null, vibra, false, false, recalcular)
    }

    /**
     * Feeds both split counters, but only the user-unit splits are spoken. nuevos holds the
     * numbers of the newly completed splits, counted from 1.
     */
    private fun alCambiarDistancia(t: Double): Pair<List<FraseGps>, VibraGps>? {
        cuenta.lectura(t, distancia)
        val nuevos = cuentaUnidad.lectura(t, distancia)
        // Los récords solo cuentan en el deporte de la grabación.
        val recs = records?.takeIf { deporte == tipo }?.lectura(t, distancia, nuevos.isNotEmpty(), ingles)
        val frasesRecord = (recs ?: emptyList()).map { FraseGps(it, ClaseAvisoGps.Record) }
        // With no new split, only record phrases return, with a success vibration, or null if
        // there are none.
        if (nuevos.isEmpty()) return frasesRecord.takeIf { it.isNotEmpty() }?.let { it to VibraGps.EXITO }
        val parciales = cuentaUnidad.parciales
        // Con tramos o deportes mezclados no se compara con el parcial anterior.
        val estructurada = motor != null || guiaPlan != null || cambios?.mezclado == true
        // Pace objectives apply only off the bike, where each split is judged against the target
        // and a bad one switches the vibration to a warning.
        val porRitmo = salida?.objetivo == ObjetivoGps.VELOCIDAD && tipo != "bici"
        var vibra = VibraGps.EXITO
        val frases = nuevos.mapNotNull { n ->
            if (porRitmo && n <= parciales.size) {
                val a = AvisosObjetivo.alKm(n, parciales[n - 1].roundToInt(), salida!!.kmObjS, unidades, ingles)
                if (a.tipo == AvisoObjetivo.Tipo.KM_MAL) vibra = VibraGps.AVISO
                FraseGps(a.voz + ".", ClaseAvisoGps.Km)
            } else {
                val partes = mutableListOf<String>()
                if (tipo == "bici") {
                    // En bici, velocidad media de las últimas 5 unidades.
                    if (n % 5 == 0) {
                        val metros = 5 * unidades.metrosPorUnidad
                        partes.add(HablaGps.kmVelocidad(
                            n,
                            unidades.velocidadEn(metros / max(1.0, parciales.subList(n - 5, n).sum()) * 3.6),
                            unidades, ingles,
                        ))
                    }
                } else {
                    var s = HablaGps.kmRitmo(n, parciales[n - 1].roundToInt(), unidades, ingles)
                    if (n >= 2 && !estructurada && !discreto) {
                        // Previous split minus current split, so 330 followed by 320 gives 10,
                        // faster.
                        s = s + " " + HablaGps.comparacion(
                            parciales[n - 2].roundToInt() - parciales[n - 1].roundToInt(), ingles,
                        ) + "."
                    }
                    partes.add(s)
                }
                // On a bike, the gap to the profile is spoken only with the 5-unit speech.
                if (!discreto) {
                    frenteSegundos?.let { f ->
                        if (tipo != "bici" || n % 5 == 0) {
                            partes.add(HablaTramos.frenteMejorVez(HablaGps.tiempoSalida(abs(f), ingles), f <= 0, ingles))
                        }
                    }
                }
                partes.takeIf { it.isNotEmpty() }?.joinToString(" ")?.let { FraseGps(it, ClaseAvisoGps.Km) }
            }
        }
        // Record phrases follow the split phrases.
        val todas = frases + frasesRecord
        return todas.takeIf { it.isNotEmpty() }?.let { it to vibra }
    }

    /**
     * Uses a decimal comma unless in English: 3.14159 to two places gives "3,14".
     */
    private fun dec(v: Double, n: Int): String {
        val s = String.format(Locale.US, "%." + n + "f", v)
        return if (!ingles) s.replace('.', ',') else s
    }

    /**
     * Always two decimals in the user's unit; the language flag can be overridden per call.
     */
    fun km(enIngles: Boolean = ingles): String {
        val s = String.format(Locale.US, "%.2f", unidades.distanciaEn(distancia))
        return if (!enIngles) s.replace('.', ',') else s
    }

    /**
     * Seconds per unit, only once past 50 m.
     */
    val ritmoMedio: String get() = if (distancia > 50.0) {
        CifrasGps.ritmo(segundos / unidades.distanciaEn(distancia))
    } else "\u2013:\u2013\u2013"

    /** (metros, segundos) recorridos en la ventana, si abarca al menos 5 s. */
    private val actual: Pair<Double, Double>? get() {
        val a = ventana.firstOrNull() ?: return null
        val b = ventana.last()
        return if (b.first - a.first >= 5.0) (b.second - a.second) to (b.first - a.first) else null
    }

    /**
     * The machine speed is in km/h, since 3600 over it gives seconds per unit: 10 km/h gives 360
     * s/km. Below 1.0 it shows the placeholder. The window pace needs more than 5 m.
     */
    val ritmoActual: String get() {
        if (maquinaManda) velocidadMaquina?.let {
            return if (it >= 1.0) CifrasGps.ritmo(3600 / unidades.velocidadEn(it)) else "\u2013:\u2013\u2013"
        }
        val a = actual ?: return "\u2013:\u2013\u2013"
        return if (a.first > 5.0) CifrasGps.ritmo(a.second / unidades.distanciaEn(a.first)) else "\u2013:\u2013\u2013"
    }

    val velocidadActual: String get() {
        if (maquinaManda) velocidadMaquina?.let {
            return dec(unidades.velocidadEn(it), 1)
        }
        val a = actual ?: return dec(0.0, 1)
        return dec(unidades.velocidadEn(a.first / a.second * 3.6), 1)
    }

    val inclinacionTexto: String?
        get() = if (maquinaManda) FtmsCinta.inclinacionTexto(inclinacionMaquina, ingles) else null

    /**
     * 5000 m in 1500 s shows as 12,0 km/h.
     */
    val velocidadMedia: String get() {
        val segundos = segundos
        return dec(if (segundos > 0) unidades.velocidadEn(distancia / segundos * 3.6) else 0.0, 1)
    }

    /** Velocidad (m/s) en la ventana de 30 s, con al menos 8 s y 10 m. */
    val velocidadVentana: Double? get() {
        val a = ventana.firstOrNull() ?: return null
        val b = ventana.last()
        if (b.first - a.first < 8) return null
        val dt = b.first - a.first
        val dd = b.second - a.second
        return if (dd > 10) dd / dt else null
    }
    private val kmhVentana: Double? get() = velocidadVentana?.let { it * 3.6 }

    /** Segundos de diferencia con el perfil de referencia. Negativo = por delante. */
    val frenteSegundos: Int? get() {
        if (perfil.size < 2 || distancia <= 100) return null
        val i = perfil.indexOfFirst { it.first >= distancia }
        if (i <= 0) return null
        val (d0, t0) = perfil[i - 1]; val (d1, t1) = perfil[i]
        val teoria = t0 + (t1 - t0) * ((distancia - d0) / max(d1 - d0, 1.0))
        return (segundos - teoria).roundToInt()
    }
    /**
     * A sign followed by a clock of the absolute gap; zero counts as ahead.
     */
    val frente: String? get() {
        val s = frenteSegundos ?: return null
        return "${if (s <= 0) "\u2212" else "+"}${CifrasGps.reloj(abs(s))}"
    }

    val intervaloActual: IntervaloActual? get() = guiaPlan?.actual(segundos)

    fun vistaTramo(en: Boolean): VistaTramo? = motor?.vista(segundos.toDouble(), distancia, en)

    fun capsulaObjetivo(en: Boolean): CapsulaObjetivo? = salida?.let {
        AvisosObjetivo.capsula(it, segundos.toDouble(), distancia, cuentaUnidad.tUltimoKm, cuentaUnidad.parciales.size, unidades, en)
    }

    fun lineaObjetivo(en: Boolean): String? =
        AvisosObjetivo.lineaFinal(salida, motor, segundos, distancia, parcialesUnidad, unidades, en)

    /** (quedan, total) en segundos, o null si no hay cuenta atrás. */
    val cuentaAtras: Pair<Int, Int>? get() {
        guiaPlan?.let {
            return if (segundos < it.totalS) (it.totalS - segundos) to it.totalS else null
        }
        motor?.takeIf { it.plan.totalS > 0 && !it.libre && !it.terminado }?.let { m ->
            val total = m.plan.totalS
            return max(0, total - segundos) to total
        }
        val sal = salida
        if (sal != null && sal.objetivo == ObjetivoGps.TIEMPO) {
            val total = sal.minutos * 60
            return max(0, total - segundos) to total
        }
        return null
    }
    /**
     * True only when the plan reports the session as done at the current second.
     */
    val planCumplido get() = guiaPlan?.cumplido(segundos) == true

    val zonaPulso: Int?
        get() {
            val p = pulso ?: return null
            val z = zonas ?: return null
            return EscalaPulso.zona(p, z.first, z.second)
        }

    /**
     * The end is the open pause or, failing that, start plus active time plus pauses. Calling this
     * closes the interval engine as a side effect.
     */
    fun paraEnviar(iso: (Long) -> String): Map<String, Any?> {
        val inicio = inicioMs ?: 0L
        val fin = pausaDesdeMs ?: (segundos * 1000L + inicio + pausaTotalMs)
        val m = linkedMapOf<String, Any?>(
            "tipo" to tipo,
            "inicio" to iso(inicio),
            "fin" to iso(fin),
            "segundos" to segundos,
            "pausaS" to (pausaTotalMs / 1000).toInt(),
            "distanciaM" to distancia,
            "desnivelM" to desnivel,
            "puntos" to puntos.map { it.toList() },
            "splits" to parciales.toList(),
        )
        motor?.let {
            it.cerrar(segundos.toDouble(), distancia)
            m["intervalos"] = it.paraServidor()
        }
        if (planCumplido) {
            m["plan"] = true
            planN?.let { m["planSesion"] = it }
            planId?.let { m["planId"] = it }
        }
        // On a treadmill it sends no points and no climb, and reports both the measured and the
        // corrected distance.
        if (cinta) {
            m["cinta"] = true
            m["puntos"] = emptyList<Any>()
            m["desnivelM"] = 0
            m["distanciaMedidaM"] = if (distanciaMedida > 0.0) distanciaMedida else distancia
            m["distanciaM"] = distanciaCorregida ?: distancia
            m["distanciaCorregida"] = distanciaCorregida != null
        }
        // Sport segments are sent only when there are any.
        cambios?.paraServidor(fin, segundos.toDouble(), distancia, iso)?.takeIf { it.isNotEmpty() }?.let { m["tramos"] = it }
        return m
    }

    /** Copia del estado para poder recuperar la grabación. */
    fun copia(): Map<String, Any?> = mapOf(
        "tipo" to tipo,
        "millas" to unidades.millas,
        "estado" to estado.name,
        "inicioMs" to inicioMs,
        "pausaTotalMs" to pausaTotalMs,
        "pausaDesdeMs" to pausaDesdeMs,
        "distancia" to distancia,
        "segundos" to segundos,
        "puntos" to puntos.toList(),
        "parciales" to parciales.toList(),
        "parcialesUnidad" to parcialesUnidad.toList(),
        "tUltimoKm" to cuenta.tUltimoKm,
        "tUltimaUnidad" to cuentaUnidad.tUltimoKm,
        "desnivel" to desnivel,
        "salida" to salida?.aMapa(),
        "motor" to motor?.copia(),
        "guiaPlan" to guiaPlan?.copia(),
        "planId" to planId,
        "planN" to planN,
        "rotuloPlan" to rotuloPlan,
        "avisos" to avisos.copia(),
        "perfil" to perfil.map { listOf(it.first, it.second) },
        "autopausa" to autopausa,
        "guia" to guia?.ruta?.let { r ->
            mapOf(
                "puntos" to r.puntos.map { listOf(it.first, it.second) },
                "nombre" to r.nombre,
                "rutaId" to r.rutaId,
            )
        },
        "esperaFin" to esperaFin?.let {
            // sigue is saved so that a rebuilt recording knows whether the user kept going after
            // the session end.
            mapOf("finS" to it.finS, "fechaMs" to it.fechaMs, "sigue" to it.sigue)
        },
        "zonas" to zonas?.let { listOf(it.first, it.second) },
        "cambios" to cambios?.copia(),
        "marcas" to marcas.mapKeys { it.key.toString() },
        "avisosVoz" to avisosVoz.clave,
        "cinta" to cinta,
        "podometro" to podometro.total,
        "zancada" to zancada,
        "distanciaMedida" to distanciaMedida,
        "distanciaCorregida" to distanciaCorregida,
    )

    /**
     * Rebuilds from a copia() map; the last state written into it is saved as PAUSADO or
     * TERMINADO.
     */
    companion object {
        /** Reconstruye una grabación a partir de copia(); vuelve en pausa (o terminada). */
        @Suppress("UNCHECKED_CAST")
        fun recuperar(c: Map<String, Any?>, ahoraMs: Long, ingles: Boolean): Grabacion? {
            // Returns null when the type is missing, the state is unknown or LISTO, or there is no
            // start.
            val tipo = c["tipo"] as? String ?: return null
            val g = Grabacion(tipo, UnidadesGps(c["millas"] == true), ingles)
            val est = runCatching {
                EstadoGps.valueOf(c["estado"] as String)
            }.getOrNull() ?: return null
            if (est == EstadoGps.LISTO) return null
            g.inicioMs = (c["inicioMs"] as? Number)?.toLong() ?: return null
            g.pausaTotalMs = (c["pausaTotalMs"] as? Number)?.toLong() ?: 0
            g.distancia = (c["distancia"] as? Number)?.toDouble() ?: 0.0
            g.segundos = (c["segundos"] as? Number)?.toInt() ?: 0
            // Non-numeric values are dropped, and points left with fewer than 4 numbers are
            // skipped.
            for (p in (c["puntos"] as? List<*>).orEmpty()) {
                val p2 = (p as? List<*>)?.mapNotNull { (it as? Number)?.toDouble() } ?: continue
                if (p2.size >= 4) g.puntos.add(p2)
            }
            val parc = (c["parciales"] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toDouble() }
            val parcU = (c["parcialesUnidad"] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toDouble() }
            // The counters are restored with the current seconds and distance, so the next split
            // continues from there.
            g.cuenta.recuperar(parc, (c["tUltimoKm"] as? Number)?.toDouble() ?: 0.0, g.segundos.toDouble(), g.distancia)
            g.cuentaUnidad.recuperar(parcU, (c["tUltimaUnidad"] as? Number)?.toDouble() ?: 0.0, g.segundos.toDouble(), g.distancia)
            g.desnivelC = CuentaDesnivel().also { it.fijar((c["desnivel"] as? Number)?.toDouble() ?: 0.0) }
            g.salida = SalidaGps.deMapa(c["salida"] as? Map<String, Any?>, tipo)
            g.motor = (c["motor"] as? Map<String, Any?>)?.let { MotorIntervalos.recuperar(it) }
            g.guiaPlan = (c["guiaPlan"] as? Map<String, Any?>)?.let { GuiaPlan.recuperar(it) }
            g.planId = c["planId"] as? String; g.planN = (c["planN"] as? Number)?.toInt()
            g.rotuloPlan = c["rotuloPlan"] as? String
            g.avisos.recuperar(c["avisos"] as? Map<String, Any?>)
            g.perfil = (c["perfil"] as? List<*>).orEmpty().mapNotNull { p ->
                (p as? List<*>)?.mapNotNull { (it as? Number)?.toDouble() }?.takeIf { it.size >= 2 }?.let { it[0] to it[1] }
            }
            (c["guia"] as? Map<String, Any?>)?.let { gm ->
                val pts = (gm["puntos"] as? List<*>).orEmpty().mapNotNull { p ->
                    (p as? List<*>)?.mapNotNull { (it as? Number)?.toDouble() }?.takeIf { it.size >= 2 }?.let { it[0] to it[1] }
                }
                if (pts.size >= 2) {
                    // The route is rebuilt from its points, name and id alone.
                    g.guia = GuiaRuta(RutaGuiada.deTrazado(pts, gm["nombre"] as? String, gm["rutaId"] as? String), tipo)
                }
            }
            (c["esperaFin"] as? Map<String, Any?>)?.let { e ->
                g.esperaFin = EsperaFin((e["finS"] as? Number)?.toInt() ?: g.segundos, (e["fechaMs"] as? Number)?.toLong() ?: ahoraMs, e["sigue"] == true)
            }
            (c["zonas"] as? List<*>)?.let { z ->
                val f = (z.getOrNull(0) as? Number)?.toInt(); val u = (z.getOrNull(1) as? Number)?.toDouble()
                if (f != null && u != null) g.zonas = f to u
            }
            // Autopause stays on unless it was saved as false.
            g.autopausa = c["autopausa"] != false
            // Sin avisosVoz guardado se queda el modo por defecto.
            g.avisosVoz = AvisosVozGps.de(c["avisosVoz"] as? String)
            // La cinta vuelve con sus pasos y sin autopausa ni guía.
            if (c["cinta"] == true && tipo == "correr") {
                g.cinta = true; g.autopausa = false; g.guia = null
                g.podometro = PodometroCinta((c["podometro"] as? Number)?.toDouble() ?: g.distancia)
                (c["zancada"] as? Number)?.toDouble()?.let { g.zancada = it }
                g.distanciaMedida = (c["distanciaMedida"] as? Number)?.toDouble() ?: 0.0
                g.distanciaCorregida = (c["distanciaCorregida"] as? Number)?.toDouble()
            }
            g.cambios = CambiosDeporte.recuperar(c["cambios"] as? List<*>)
            // El filtro sigue el deporte actual.
            g.cambios?.let { g.filtro.cambiarDeporte(it.actual) }
            g.marcas = RecordsEnDirecto.deMapa(c["marcas"] as? Map<String, Any?>)
            // Live records resume from the current point, and only in the recording's own sport.
            if (g.marcas.isNotEmpty() && g.deporte == tipo)
                g.records = RecordsEnDirecto(g.marcas, g.segundos.toDouble() to g.distancia)
            // Vuelve en pausa, salvo si ya estaba terminada.
            g.estado = if (est == EstadoGps.TERMINADO) EstadoGps.TERMINADO else EstadoGps.PAUSADO
            // If no pause start was saved, it is the end of the counted time, capped at now: start
            // 0, 600 s and 60 000 ms of pauses give 660 000.
            g.pausaDesdeMs = (c["pausaDesdeMs"] as? Number)?.toLong()
                ?: (g.inicioMs!! + g.segundos * 1000L + g.pausaTotalMs).coerceAtMost(ahoraMs)

            return g
        }
    }
}
