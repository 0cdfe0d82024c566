package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * La sesión GPS — el holder en memoria que tanto la vista como el servicio en segundo plano
 * miran y tocan. Vive mientras vive el proceso; la copia a disco (`gps-salida.json`) permite recuperar
 * la sesión si el sistema mata la app.
 *
 * El recálculo del camino por calles también vive aquí: el trazado que devuelve sustituye al de la guía.
 */
object GpsGrabadora {
    /** La sesión en curso, o null si no hay ninguna. */
    var g: Grabacion? = null
        private set

    /** Sube cada vez que algo cambia; la vista lo observa para repintarse. */
    val version = mutableIntStateOf(0)

    /** Ya hay un recálculo del camino en marcha. */
    @Volatile
    private var recalculando = false

    /** Id de la ruta que se sigue, o null si no se sigue una ruta guardada. */
    var rutaId: String? = null

    /**
     * Último fix con precisión de 50 m o mejor, para pintar el puntito aunque no se esté grabando.
     */
    val posicion = mutableStateOf<LecturaGps?>(null)

    /** Trazado de referencia que se sigue. */
    var rutaFantasma: List<Pair<Double, Double>> = emptyList()

    /** Nombre de la ruta que se sigue. */
    var rutaNombre: String? = null

    /** Perfil de desnivel de la ruta que se sigue. */
    var rutaPerfil: List<Pair<Double, Double>> = emptyList()

    /** La vuelta de la ruta que se sigue, o null si no se sigue ninguna. */
    var rutaVuelta: Int? = null

    /** Id de la sesión que se guardó sola al detenerse, o null. */
    val guardadaSola = mutableStateOf<String?>(null)

    // Ámbito propio, independiente de cualquier pantalla.
    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Carga la ruta a seguir. */
    fun cargarRuta(
        id: String?,
        puntos: List<Pair<Double, Double>>,
        nombre: String? = null,
        perfil: List<Pair<Double, Double>> = emptyList(),
        vuelta: Int? = null,
    ) {
        rutaId = id
        rutaFantasma = puntos
        rutaNombre = nombre
        rutaPerfil = perfil
        rutaVuelta = vuelta
        cambio()
    }

    /** Guarda una ruta planificada en el servidor y la deja cargada para seguirla; false si no se pudo. */
    suspend fun guardarRuta(tipo: String, nombre: String, puntos: List<Pair<Double, Double>>, vuelta: Int?): Boolean {
        try {
            val bruto = Red.obj(
                "accion" to "planificada",
                "tipo" to tipo,
                "nombre" to nombre,
                "puntos" to aJson(puntos.map { listOf(it.first, it.second) }),
                "vuelta" to vuelta,
            )
            val respuesta = Red.post("api/movil/gps", bruto)
            val ruta = respuesta["ruta"] as? JsonObject ?: return false
            val id = ruta.s("id")
            // If the reply yields no points, the locally planned points are loaded instead.
            val seguidos = puntosDeJson(ruta["puntos"]).ifEmpty {
                puntos
            }
            cargarRuta(id, seguidos, ruta.s("nombre"), vuelta = ruta.entero("vuelta"))
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /** Estado efectivo — `LISTO` sin sesión en curso. */
    fun estado(): EstadoGps = g?.estado ?: EstadoGps.LISTO

    /** Solo para pruebas automáticas — coloca una grabación ya construida, sin pasar por disco. */
    internal fun ponerParaPruebas(x: Grabacion) {
        g = x
        cambio()
    }

    /** ¿Hay una sesión grabando o en pausa? */
    fun enCurso(): Boolean {
        val e = estado()
        return e == EstadoGps.GRABANDO || e == EstadoGps.PAUSADO
    }

    internal fun cambio() {
        // Every change goes through this counter, which is what the view observes. State changed
        // without calling it is not redrawn.
        version.intValue++
    }

    private fun prefs(c: Context) = c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)

    fun voz(c: Context): Boolean = prefs(c).getBoolean("gps.voz", true)
    fun autopausa(c: Context): Boolean = prefs(c).getBoolean("gps.autopausa", true)

    fun ponerVoz(
        c: Context,
        v: Boolean,
    ) {
        prefs(c).edit { putBoolean("gps.voz", v) }
        if (!v) GpsVoz.callar(c.applicationContext)
        cambio()
    }

    /** Conmuta también en la grabación en curso. */
    fun ponerAutopausa(
        c: Context,
        v: Boolean,
    ) {
        prefs(c).edit { putBoolean("gps.autopausa", v) }
        // The new value also takes effect in the recording already running.
        g?.let { it.autopausa = v }
        cambio()
    }

    // === Cinta interior (sin GPS) y máquina Technogym ===

    /** Correr en cinta, sin GPS. */
    fun cinta(c: Context): Boolean = prefs(c).getBoolean("gps.cinta", false)

    fun ponerCinta(
        c: Context,
        v: Boolean,
    ) {
        prefs(c).edit { putBoolean("gps.cinta", v) }
        // Una ruta suelta no casa con la cinta.
        if (v) cargarRuta(null, emptyList())
        cambio()
    }

    /** Leer la máquina de la cinta por BLE. */
    fun technogym(c: Context): Boolean = prefs(c).getBoolean("gps.cinta.technogym", false)

    fun ponerTechnogym(
        c: Context,
        v: Boolean,
    ) {
        prefs(c).edit { putBoolean("gps.cinta.technogym", v) }
        cambio()
    }

    /** Estado de la conexión con la máquina, o null si no se busca. */
    var technogymEstado: CintaBle.Estado? = null
        private set

    /** Desde cuándo se busca la máquina. */
    private var technogymDesdeMs = 0L

    fun cintaEstado(e: CintaBle.Estado?) {
        if (e != null && technogymEstado == null) technogymDesdeMs = System.currentTimeMillis()
        // The start time is taken only when going from null to a state. Later state changes do not
        // restart the 20 s wait.
        technogymEstado = e
        // Sin conexión, la grabación deja de contar con la máquina.
        if (e != CintaBle.Estado.CONECTADA) g?.maquinaPerdida()
        cambio()
    }

    /** Una lectura de la máquina de la cinta. */
    fun maquina(
        c: Context,
        l: FtmsCinta.Lectura,
    ) {
        val g = GpsGrabadora.g ?: return
        avisar(c, g.maquina(l, System.currentTimeMillis()))
        cambio()
    }

    /**
     * El estado de la máquina como texto, o null si no se busca. El "sin conexión" sale si ya hubo
     * máquina, tras 20 s buscando o si se perdió la conexión.
     */
    fun technogymTexto(en: Boolean): String? {
        val e = technogymEstado ?: return null
        val g = GpsGrabadora.g
        val tarde = System.currentTimeMillis() - technogymDesdeMs >= 20_000
        return when {
            e == CintaBle.Estado.CONECTADA -> if (en) "connected" else "conectada"
            // Once a machine has been seen, the text skips "searching" and goes straight to "not
            // connected".
            g?.huboMaquina == true || tarde || e == CintaBle.Estado.SIN_CONEXION ->
                if (en) "not connected: steps distance" else "sin conexión: distancia de los pasos"
            else -> if (en) "searching…" else "buscando…"
        }
    }

    /** Se busca la máquina desde hace 20 s o más sin haberla tenido nunca. */
    val sinCintaTodavia: Boolean
        get() {
            val e = technogymEstado
            if (e == null || e == CintaBle.Estado.CONECTADA) return false
            val g = GpsGrabadora.g
            return (g == null || !g.huboMaquina) &&
                System.currentTimeMillis() - technogymDesdeMs >= 20_000
        }

    /** Qué avisos da la voz durante la marcha. */
    fun avisosVoz(c: Context): AvisosVozGps = AvisosVozGps.de(prefs(c).getString("gps.avisosVoz", null))

    /** Llega del reloj: se guarda, pasa a la grabación en curso y se vuelve a publicar. */
    fun recibirAvisosVoz(
        c: Context,
        s: String,
    ) {
        val v = AvisosVozGps.de(s)
        // An unchanged value returns before saving and publishing again.
        if (prefs(c).getString("gps.avisosVoz", null) == v.clave) return
        prefs(c).edit { putString("gps.avisosVoz", v.clave) }
        g?.avisosVoz = v
        // A publish failure is ignored. The preference and the recording already hold the new
        // value.
        runCatching { RelojEnlace.publicar(c) }
    }

    /** La altura que da el perfil, para calcular la zancada de los pasos — null sin dato. */
    fun alturaCm(c: Context): Double? {
        // 0 is both the default and "no height", and any non-positive value is treated as unknown.
        val v = prefs(c).getFloat("gps.alturaCm", 0f).toDouble()
        return if (v > 0) v else null
    }

    // === Idioma de la voz y unidades ===

    /** `true` = la voz habla en inglés; con "auto" manda el idioma del sistema. */
    fun vozIngles(c: Context): Boolean {
        val guardado = prefs(c).getString("gps.idiomaVoz", "auto")
        return when (guardado) {
            "en" -> true
            "es" -> false
            else -> Locale.getDefault().language == "en"
        }
    }

    /** Millas según la preferencia; sin ella, según el país del sistema. */
    fun millas(c: Context): Boolean {
        // The country only gives the default. A stored preference always wins.
        val base = Locale.getDefault().country in setOf("US", "LR", "MM")
        return prefs(c).getBoolean("gps.millas", base)
    }

    /**
     * Refresca desde el perfil del servidor el idioma de la voz, las unidades y la altura.
     */
    suspend fun cargarPerfil(c: Context) {
        // On any failure the stored preferences are left as they were.
        val p = runCatching { Red.get("api/movil/perfil") }.getOrNull() ?: return
        prefs(c).edit {
            // A missing language resets to "auto", and missing units reset to kilometres. The
            // height is only overwritten when the profile has one.
            putString("gps.idiomaVoz", p.s("idiomaVoz") ?: "auto")
            putBoolean("gps.millas", p.o("unidades")?.s("distancia") == "mi")
            // La altura, para la zancada de los pasos.
            p.d("alturaCm")?.let { putFloat("gps.alturaCm", it.toFloat()) }
        }
    }

    // === Copia en disco ===

    /**
     * Si no hay otra sesión en curso y quedó en disco una copia del mismo tipo, se recupera.
     */
    fun recuperarSiHay(
        c: Context,
        tipo: String,
    ) {
        val g = GpsGrabadora.g
        // Only a missing session or one still `LISTO` gives way to the copy. A recording or paused
        // session is never overwritten.
        if (g != null && g.estado != EstadoGps.LISTO) return
        val c2 = leerCopia(c) ?: return
        // A copy of another type is left on disk untouched, ready for a call with the matching
        // type.
        if (c2["tipo"] != tipo) return
        val r = Grabacion.recuperar(c2, System.currentTimeMillis(), vozIngles(c))
        // Sin motor y sin la autopausa apagada en la copia, manda la preferencia.
        if (r != null && r.motor == null && c2["autopausa"] != false) r.autopausa = autopausa(c)
        GpsGrabadora.g = r
        rutaId = c2["rutaId"] as? String
        // La ruta acompaña al dibujo igual que en una sesión nueva.
        GpsGrabadora.g?.guia?.ruta?.let {
            rutaFantasma = it.puntos
            rutaNombre = it.nombre
            rutaPerfil = GpsGrabadora.g?.perfil ?: emptyList()
        }
        cambio()
    }

    /**
     * Prepara la grabación antes de empezar: el tipo, si va con cinta y la ruta a seguir (con cinta, ninguna).
     * Devuelve lo que la voz explica antes de salir, si hay voz.
     */
    fun preparar(
        c: Context,
        tipo: String,
        salida: SalidaGps?,
        plan: PlanCorrer?,
        zonas: Pair<Int, Double>?,
        marcas: Map<Int, Int> = emptyMap(),
    ): String? {
        val g = Grabacion(tipo, UnidadesGps(millas(c)), vozIngles(c), autopausa(c))
        // The treadmill preference only applies to running. Other types keep their route.
        val cinta = tipo == "correr" && cinta(c)
        val guia =
            if (cinta) {
                null
            } else {
                // A route needs at least two points, so a single point gives no guide.
                rutaFantasma.takeIf { it.size >= 2 }?.let {
                    RutaGuiada.deTrazado(it, rutaNombre, rutaId, rutaVuelta)
                }
            }
        g.avisosVoz= avisosVoz(c)
        g.recalculaPorCalles= true
        g.zancada= CintaGps.zancada(alturaCm(c), tipo)
        g.ajustes(salida, plan, guia, rutaPerfil, zonas, marcas, cinta)
        GpsGrabadora.g = g
        cambio()
        return if (voz(c)) g.explicarAntes() else null
    }

    /** Arranca la grabación y el servicio. */
    fun empezar(c: Context, tipo: String) {
        // Se aprovecha la grabación preparada del mismo tipo.
        val g =
            GpsGrabadora.g?.takeIf { it.estado == EstadoGps.LISTO && it.tipo == tipo }
                ?: Grabacion(tipo, UnidadesGps(millas(c)), vozIngles(c), autopausa(c)).also {
                    it.avisosVoz = avisosVoz(c)
                    it.recalculaPorCalles = true
                    it.zancada = CintaGps.zancada(alturaCm(c), tipo)
                    // En cinta, sin ruta.
                    if (tipo == "correr" && cinta(c)) it.ajustes(null, cinta = true)
                }
        GpsGrabadora.g = g
        // Clears the id of any earlier auto-saved session so the view does not show it for the new
        // one.
        guardadaSola.value = null
        avisar(c, g.empezar(System.currentTimeMillis()))
        GpsServicio.arrancar(c)
        // Forced, so a copy exists on disk from the very first moment.
        guardarCopia(c, forzar = true)
        cambio()
    }

    fun pausar(c: Context) {
        val g = GpsGrabadora.g ?: return
        avisar(c, g.pausar(System.currentTimeMillis()))
        guardarCopia(c, forzar = true)
        GpsServicio.repintar(c)
        cambio()
    }

    fun seguir(c: Context) {
        val g = GpsGrabadora.g ?: return
        // Resuming does not force a copy. The next tick writes it within 20 s.
        decir(c, g.seguir(System.currentTimeMillis()).frase)
        GpsServicio.arrancar(c)
        cambio()
    }

    fun terminar(c: Context) {
        val g = GpsGrabadora.g ?: return
        decir(c, g.terminar(System.currentTimeMillis()).frase)
        guardarCopia(c, forzar = true)
        GpsServicio.parar(c)
        cambio()
    }

    /** Tirar todo, viva o ya terminada. */
    fun descartar(c: Context) {
        // Unlike `olvidar`, this also lets the recording clean up and stops the service.
        g?.descartar()
        g = null
        cargarRuta(null, emptyList())
        borrarCopia(c)
        GpsServicio.parar(c)
        cambio()
    }

    /** Olvida la sesión, la ruta y la copia en disco. */
    fun olvidar(c: Context) {
        // Clears the session, the route and the copy, but leaves the service as it is.
        g = null
        cargarRuta(null, emptyList())
        borrarCopia(c)
        cambio()
    }

    /** Suelta una grabación preparada que no llegó a empezar. */
    fun soltarPreparada() {
        // Only a prepared session that never started is dropped. A running one is untouched.
        if (g?.estado == EstadoGps.LISTO) {
            g = null
            cambio()
        }
    }

    /** Cambiar de deporte durante una sesión. */
    fun cambiarDeporte(c: Context) {
        val g = GpsGrabadora.g ?: return
        avisar(c, g.cambiarDeporte(System.currentTimeMillis()))
        guardarCopia(c, forzar = true)
        // La notificación enseña el tipo nuevo.
        GpsServicio.repintar(c)
        cambio()
    }

    /** Pasar a mano al siguiente tramo del plan. */
    fun pasarTramo(c: Context) {
        val g = GpsGrabadora.g ?: return
        avisar(c, g.pasarTramo())
        guardarCopia(c, forzar = true)
        cambio()
    }

    /** Seguir grabando tras acabar la sesión del plan. */
    fun seguirTrasLaSesion(c: Context) {
        val g = GpsGrabadora.g ?: return
        avisar(c, g.seguirTrasLaSesion(System.currentTimeMillis()))
        GpsServicio.arrancar(c)
        guardarCopia(c, forzar = true)
        cambio()
    }

    /** Deja de seguir la ruta en la sesión en curso. */
    fun quitarGuia(c: Context) {
        g?.quitarGuia()
        guardarCopia(c, forzar = true)
        cambio()
    }

    /**
     * Carga una ruta y, si hay una sesión grabando o en pausa, la pone como guía.
     */
    fun irA(
        c: Context,
        puntos: List<Pair<Double, Double>>,
        nombre: String?,
        id: String? = null,
    ) {
        cargarRuta(id, puntos, nombre)
        // Donde no hay sesión en marcha, la ruta solo queda cargada.
        val g =
            GpsGrabadora.g?.takeIf {
                it.estado == EstadoGps.GRABANDO || it.estado == EstadoGps.PAUSADO
            } ?: return
        // A route loaded here has no lap number, unlike one loaded through `cargarRuta`.
        avisar(c, g.ponerGuia(RutaGuiada.deTrazado(puntos, nombre, id)))
        guardarCopia(c, forzar = true)
        cambio()
    }

    /**
     * Una lectura de posición: actualiza el puntito si es precisa, aunque no se esté grabando,
     * y alimenta la sesión si la hay.
     */
    fun lectura(c: Context, l: LecturaGps) {
        // The dot only moves on fixes with an accuracy of 50 m or better. Every fix still reaches
        // the session.
        if (l.precision <= 50.0) posicion.value = l
        val g = GpsGrabadora.g ?: return
        val estado = g.estado
        avisar(c, g.lectura(l))
        // The notification is repainted only when this reading changed the state.
        if (g.estado != estado) GpsServicio.repintar(c) // el estado cambió: se repinta la notificación
        cambio()
    }

    /**
     * Tic del cronómetro: avisos, copia a disco y, si toca, el guardado solo.
     */
    fun tic(c: Context) {
        val g = GpsGrabadora.g ?: return
        val estado = g.estado
        val r = g.tic(System.currentTimeMillis())
        avisar(c, r)
        // A finished plan or a change of state is written at once and shown in the notification.
        // Otherwise the write waits out the 20 s throttle.
        if (r.sesionAcabada || g.estado != estado) {
            guardarCopia(c, forzar = true)
            GpsServicio.repintar(c)
        } else {
            guardarCopia(c) // como mucho cada 20 s
        }
        // The application context is passed because the upload keeps running after this call
        // returns.
        if (r.guardarSola) guardarSola(c.applicationContext)
        cambio()
    }

    /** Los pasos acumulados del cuentapasos del móvil. */
    fun pasos(c: Context, acumulados: Double) {
        val g = GpsGrabadora.g ?: return
        avisar(c, g.pasos(acumulados, System.currentTimeMillis()))
        cambio()
    }

    /** Corrige a mano la distancia. */
    fun corregirDistancia(c: Context, m: Double?) {
        g?.corregirDistancia(m)
        guardarCopia(c, forzar = true) // sin esperar los 20 s
        cambio()
    }

    /** El pulso actual, o null. */
    fun ponerPulso(p: Int?) {
        val g = GpsGrabadora.g ?: return
        // The version only goes up on a real change, so repeated equal pulse values do not
        // repaint.
        if (g.pulso != p) {
            g.pulso = p
            cambio()
        }
    }

    /**
     * La grabación se termina sola: se guarda la copia, se para el servicio y se sube.
     * Si la subida sale bien, la voz lo dice y queda el id de la sesión guardada.
     */
    private fun guardarSola(c: Context) {
        val g = GpsGrabadora.g ?: return
        // The recording is ended and written to disk before the upload, so a failed upload still
        // leaves a finished copy to retry.
        g.terminar(System.currentTimeMillis())
        guardarCopia(c, forzar = true)
        GpsServicio.parar(c)
        cambio()
        ambito.launch {
            subir(c).onSuccess { sesionId ->
                decir(c, HablaTramos.sesionGuardada(vozIngles(c)))
                guardadaSola.value = sesionId
            }
            // Si falla, la copia sigue en disco.
        }
    }

    // === Avisos: frase, vibración y recálculo del camino ===

    internal fun avisar(
        c: Context,
        e: EventoGps,
    ) {
        decir(c, e.frase)
        e.vibrar?.let { GpsVibrar.vibrar(c, it) }
        e.recalcular?.let { recalcular(c.applicationContext, it) }
    }

    /**
     * Pide el camino por calles en segundo plano, uno a la vez. Sin camino, se avisa sin recalcular.
     */
    private fun recalcular(c: Context, r: EventoGuia.Recalcular) {
        val g = GpsGrabadora.g ?: return
        // The flag is checked and set on the calling thread before the coroutine starts, so a
        // second request that arrives while one is in flight is dropped, not queued.
        if (recalculando) return
        recalculando = true
        ambito.launch {
            val camino =
                try {
                    withContext(Dispatchers.IO) {
                        // Any failure, such as a timeout, a non-object body or a parse error,
                        // becomes null and takes the `sinRecalcular` branch below.
                        runCatching { pedirCamino(r.desde, r.hacia, g.deporte) }.getOrNull()
                    }
                } finally {
                    // Cleared in `finally` so that a cancelled coroutine cannot leave the flag
                    // stuck at true. A stuck flag would block every later recalculation. Network
                    // and parse errors never reach here, because they are turned into null inside.
                    recalculando = false
                }
            // La sesión pudo cambiar o dejar de grabar mientras respondía la red.
            if (GpsGrabadora.g !== g || g.estado != EstadoGps.GRABANDO) return@launch
            if (camino != null) {
                val e = g.recalculada(camino)
                if (e != null) {
                    // El trazado nuevo pasa al mapa.
                    g.guia?.ruta?.let {
                        rutaFantasma = it.puntos
                        rutaVuelta = it.vuelta
                    }
                    avisar(c, e)
                    guardarCopia(c, forzar = true)
                    cambio()
                }
            } else {
                val e = g.sinRecalcular(r.metros)
                if (e != null) avisar(c, e)
            }
        }
    }

    /**
     * Pide el camino entre los dos puntos; null si el servidor no responde 200.
     */
    private fun pedirCamino(desde: Pair<Double, Double>, hasta: Pair<Double, Double>, deporte: String): List<Pair<Double, Double>>? {
        val conexion =
            (URL(PlanRutaGps.url(desde, hasta, deporte)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 10_000
                setRequestProperty("User-Agent", "FitXO-Android")
            }
        try {
            // Any status other than 200 gives null. The connection is always closed in `finally`.
            if (conexion.responseCode != 200) return null
            // A body that is not a JSON object throws here, and the caller turns that into null.
            val raiz = Red.json.parseToJsonElement(conexion.inputStream.bufferedReader().use { it.readText() }) as JsonObject
            return PlanRutaGps.deRespuesta(raiz)
        } finally {
            conexion.disconnect()
        }
    }

    // === Subida ===

    /** Sube la sesión y devuelve el id de la sesión guardada. */
    suspend fun subir(c: Context): Result<String> {
        val g = GpsGrabadora.g ?: return Result.failure(IllegalStateException())
        val body =
            g.paraEnviar { Instant.ofEpochMilli(it).toString() }
                .toMutableMap()
        rutaId?.let { body["rutaId"] = it } // el vínculo con la ruta seguida, si la hubo
        return try {
            val r = Red.post("api/movil/gps", aJson(body) as JsonObject)
            val sesionId = r.s("sesionId")
            if (sesionId != null) {
                // Only a reply with a session id clears the session and the copy. Every failure
                // path keeps both.
                olvidar(c) // éxito: se tira la copia
                Result.success(sesionId)
            } else {
                Result.failure(
                    Exception(
                        r.s("error") ?: if (Idioma.en(c)) "Couldn't save." else "No se ha podido guardar.",
                    ),
                )
            }
        } catch (e: Red.Fallo) {
            Result.failure(Exception(e.message))
        } catch (e: Exception) {
            // Sin red, la copia sigue en el móvil.
            Result.failure(
                Exception(
                    if (Idioma.en(c)) {
                        "No connection: the activity is still saved on your phone. Try again."
                    } else {
                        "Sin conexión: el recorrido sigue guardado en el móvil. Prueba otra vez."
                    },
                ),
            )
        }
    }

    fun decir(
        c: Context,
        frase: String?,
    ) {
        if (frase != null && voz(c)) GpsVoz.decir(c.applicationContext, frase, vozIngles(c))
    }

    private fun fichero(c: Context) = File(c.filesDir, "gps-salida.json")

    /** Última escritura de la copia: como mucho una cada 20 s, salvo si se fuerza. */
    private var ultimaCopia = 0L

    internal fun guardarCopia(c: Context, forzar: Boolean = false) {
        val g = GpsGrabadora.g ?: return
        val ahora = System.currentTimeMillis()
        // The throttle counts from the last write, forced or not. With a tick every 5 s and no
        // forced writes, the copy is written at 0, 20 and 40 s. Updating `ultimaCopia` only when
        // writing keeps that spacing.
        if (!forzar && ahora - ultimaCopia < 20_000) return
        ultimaCopia = ahora
        // `rutaId` is stored next to the recording's own data because `recuperarSiHay` reads it
        // back from the copy. A write failure is ignored, and the previous copy stays on disk.
        runCatching { fichero(c).writeText(aJson(g.copia() + ("rutaId" to rutaId)).toString()) }
    }

    private fun leerCopia(c: Context): Map<String, Any?>? {
        return runCatching {
            val f = fichero(c)
            // Because `runCatching` is inline, this `return` leaves `leerCopia` itself with null
            // when there is no file.
            if (!f.exists()) return null
            // Unreadable text, or a root that is not an object, gives null, so a damaged copy is
            // treated as no copy.
            deJson(Red.json.parseToJsonElement(f.readText())) as? Map<String, Any?>
        }.getOrNull()
    }

    private fun borrarCopia(c: Context) {
        runCatching { fichero(c).delete() }
    }

    // — Conversión entre mapas y JSON, en los dos sentidos —

    fun aJson(v: Any?): JsonElement =
        when (v) {
            null -> JsonNull
            is JsonElement -> v
            is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to aJson(it.value) })
            is Iterable<*> -> JsonArray(v.map { aJson(it) })
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }

    fun deJson(e: JsonElement): Any? =
        when (e) {
            is JsonNull -> {
                null
            }

            is JsonObject -> {
                e.mapValues { deJson(it.value) }
            }

            is JsonArray -> {
                e.map { deJson(it) }
            }

            is JsonPrimitive -> {
                if (e.isString) {
                    e.content
                } else {
                    // Booleans are tried first so that true and false stay Booleans. Long is tried
                    // before Double so that 42 comes back as 42L and 4.5 as 4.5.
                    e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
                }
            }
        }
}
