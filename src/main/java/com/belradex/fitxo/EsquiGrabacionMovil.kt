package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Estado de la grabación de esquí en el móvil: inicio, pausas, puntos y velocidad máxima.
 * Guarda una copia a disco para poder retomarla tras una muerte del proceso, y sube la
 * sesión al terminar con una cola de pendientes.
 */
object EsquiGrabacionMovil {
  // Estado de la grabación; inicioMs es null cuando no hay ninguna en marcha.
  var inicioMs: Long? = null
    private set
  var pausaDesdeMs: Long? = null
    private set
  var pausadoMs: Long = 0L
    private set

  // Sube con cada cambio, para que la interfaz se redibuje.
  val version: MutableIntState = mutableIntStateOf(0)
  private val puntos = ArrayList<EsquiGrabacionLogica.Punto>()
  private var velMax = EsquiGrabacionLogica.VelMaxGps()
  private val disco: ExecutorService = Executors.newSingleThreadExecutor()
  private var sinGuardar = 0
  private var ultimoGuardado = 0L

  /**
   * Main.immediate keeps the Compose state writes on the main thread. SupervisorJob keeps one
   * failed launch from cancelling the others.
   */
  private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  val subiendo: MutableState<Boolean> = mutableStateOf(false)

  /** Lo que se muestra cuando la grabación ya se terminó. Se limpia al empezar otra
   *  grabación. */
  data class Final(val guardado: Boolean, val sesionId: String?, val aviso: String)
  val `final`: MutableState<Final?> = mutableStateOf<Final?>(null)

  val enMarcha: Boolean get() = inicioMs != null
  val pausado: Boolean get() = pausaDesdeMs != null

  /**
   * This returns a snapshot, so callers never see later additions.
   */
  fun puntos(): List<EsquiGrabacionLogica.Punto> = puntos.toList()

  fun segundos(ahoraMs: Long = System.currentTimeMillis()): Int =
    inicioMs?.let { EsquiGrabacionLogica.segundos(it, pausaDesdeMs, pausadoMs, ahoraMs) } ?: 0

  private fun cambio() { version.intValue++ }

  /** Para las pruebas: una grabación ya hecha, sin tocar el gps del teléfono. */
  fun ponerParaPruebas(
    inicio: Long?, ps: List<EsquiGrabacionLogica.Punto>, pausa: Long? = null
  ) {
    inicioMs = inicio
    pausaDesdeMs = pausa
    pausadoMs = 0L
    this.puntos.clear()
    this.puntos.addAll(ps)
    velMax = EsquiGrabacionLogica.VelMaxGps()
    cambio()
  }

  fun empezar(c: Context) {
    inicioMs = System.currentTimeMillis()
    pausaDesdeMs = null
    pausadoMs = 0L
    puntos.clear()
    velMax = EsquiGrabacionLogica.VelMaxGps()
    sinGuardar = 0
    `final`.value = null
    EsquiPistasHoyDirecto.reiniciar()
    // A forced write leaves a copy on disk from the first moment.
    guardar(c, forzar = true)
    EsquiGrabacionServicio.arrancar(c)
    cambio()
  }

  /** Al abrir el módulo: una grabación en marcha en este proceso sigue (y se rearranca el
   *  servicio si hace falta); si no, se retoma la copia del disco, o se borra si ya no es
   *  retomable. */
  fun recuperar(c: Context) {
    if (inicioMs != null) {
      // A paused recording doesn't need the GPS service.
      if (!pausado && !EsquiGrabacionServicio.vivo) EsquiGrabacionServicio.arrancar(c)
      return
    }
    val copia = leerCopia(c) ?: return
    // A copy that can no longer be resumed is deleted, so it isn't offered again.
    if (!EsquiGrabacionLogica.retomable(copia.inicioMs, System.currentTimeMillis())) {
      borrarCopia(c)
      return
    }
    inicioMs = copia.inicioMs
    pausaDesdeMs = copia.pausaDesdeMs
    pausadoMs = copia.pausadoMs
    puntos.clear()
    puntos.addAll(EsquiGrabacionLogica.buenos(copia.puntos))
    velMax = EsquiGrabacionLogica.VelMaxGps(copia.velMaxGpsMs)
    // Si no estaba en pausa se vuelve a arrancar el servicio, solo si hay permiso.
    if (pausaDesdeMs == null && EsquiGrabacionServicio.tienePermiso(c)) {
      EsquiGrabacionServicio.arrancar(c)
    }
    cambio()
  }

  /** Pausa o reanuda la grabación en marcha. */
  fun pausarOSeguir(c: Context) {
    if (inicioMs == null) return
    val ahora = System.currentTimeMillis()
    pausaDesdeMs?.let {
      // The paused span is added to the running total. A pause from 10:00:00 to 10:02:00 adds
      // 120000 ms.
      pausadoMs += ahora - it
      pausaDesdeMs = null
    } ?: run { pausaDesdeMs = ahora }
    guardar(c, forzar = true)
    EsquiGrabacionServicio.repintar(c) // el aviso refleja el estado al instante
    cambio()
  }

  /** Una lectura del gps: se ignora en pausa o si no vale; si no, actualiza la velocidad
   *  máxima y apunta el punto cuando toca. */
  fun lectura(c: Context, l: EsquiGrabacionLectura) {
    val inicio = inicioMs ?: return
    if (pausaDesdeMs != null) return
    // Seconds since inicioMs by the reading's own clock, paused time included.
    val seg = (l.ms - inicio) / 1000.0
    if (!EsquiGrabacionLogica.vale(l.precision, seg)) return

    velMax.lectura(seg, l.alt, l.precisionAlt, l.vel, l.precisionVel)

    val punto = EsquiGrabacionLogica.Punto(
      l.lat, l.lon,
      EsquiGrabacionLogica.altitud(l.alt, l.precisionAlt), seg
    )
    if (EsquiGrabacionLogica.seApunta(puntos.lastOrNull(), punto)) {
      puntos.add(punto)
      sinGuardar++
      guardar(c, forzar = false)
      cambio()
    }
  }

  /** Terminar: cierra la grabación y sube la sesión. `null` si no había nada en marcha. Si
   *  la subida falla, la sesión se queda en la cola y se programa el reintento. */
  suspend fun terminar(c: Context): Final? {
    val inicio = inicioMs ?: return null
    val ahora = System.currentTimeMillis()
    val seg = segundos(ahora)
    // A copy, because limpiar empties the live list before the upload runs.
    val fotos = puntos.toList()
    val body = EsquiGrabacionLogica.cuerpoActividad(inicio, ahora, seg, fotos, velMax.maxMs)
    // The body and the point snapshot are built before this, because limpiar clears inicioMs and
    // the points. Nothing is lost if the upload then fails, since subir queues the body first.
    limpiar(c) // para el servicio y borra la copia
    val (guardado, sesionId, aviso) = subir(c, body)
    return Final(
      guardado, sesionId,
      EsquiGrabacionLogica.avisoAlTerminar(Idioma.en(c), guardado, aviso)
    )
  }

  /** Descartar: limpia la grabación y sube igualmente el registro del descarte. */
  suspend fun descartar(c: Context): String {
    // With no recording in progress, the discard is logged as starting now.
    val inicio = inicioMs ?: System.currentTimeMillis()
    val body = EsquiGrabacionLogica.cuerpoDescartado(inicio, System.currentTimeMillis())
    limpiar(c)
    subir(c, body) // el descarte también pasa por la cola: el registro llega aunque
                   // ahora mismo no haya red
    return EsquiGrabacionTextos.t(
      Idioma.en(c), "Descartado: no se ha guardado nada."
    )
  }

  /** Terminar desde la tarjeta: sube en segundo plano y deja el resultado en `final`. */
  fun terminarYSubir(c: Context) {
    // This guard ignores a second tap while an upload is in flight.
    if (inicioMs == null || subiendo.value) return
    // The application context is used so the coroutine doesn't hold on to an Activity.
    val app = c.applicationContext
    subiendo.value = true
    ambito.launch {
      try {
        `final`.value = terminar(app)
      } finally {
        subiendo.value = false
      }
    }
  }

  /** Descartar desde la tarjeta, dejando el aviso en `final`. */
  fun descartarYAvisar(c: Context) {
    if (inicioMs == null) return
    val app = c.applicationContext
    ambito.launch {
      `final`.value = Final(false, null, descartar(app))
    }
  }

  private fun limpiar(context: Context) {
    EsquiGrabacionServicio.parar(context)
    inicioMs = null
    pausaDesdeMs = null
    pausadoMs = 0L
    puntos.clear()
    velMax = EsquiGrabacionLogica.VelMaxGps()
    sinGuardar = 0
    borrarCopia(context)
    EsquiPistasHoyDirecto.reiniciar()
    cambio()
  }

  // ── Copia a disco ─────────────────────────────────────────────────────────
  private fun fichero(context: Context) = File(context.filesDir, "esqui-grabacion.json")

  /** Cada 20 puntos o cada minuto; con `forzar`, al momento. A disco en un hilo propio: el
   *  hilo del gps no espera. */
  private fun guardar(context: Context, forzar: Boolean) {
    val inicio = inicioMs ?: return
    val ahora = System.currentTimeMillis()
    // The copy is skipped only while all three hold. With 5 unsaved points and 30 s since the last
    // write, it waits. The 20th point, or 60 s, triggers the write.
    if (!forzar && sinGuardar < 20 && ahora - ultimoGuardado < 60_000) return
    sinGuardar = 0
    ultimoGuardado = ahora
    val copia = EsquiGrabacionLogica.Copia(
      inicio, pausaDesdeMs, pausadoMs, puntos.toList(), velMax.maxMs
    )
    val f = fichero(context)
    // A single-thread executor runs writes and deletes in submission order. A borrarCopia queued
    // after a save can't be overtaken by it.
    disco.execute { escribir(f, EsquiGrabacionLogica.copiaJson(copia).toString()) }
  }

  private fun leerCopia(context: Context): EsquiGrabacionLogica.Copia? = runCatching {
    val f = fichero(context)
    if (!f.isFile) null
    else EsquiGrabacionLogica.leerCopia(Red.json.parseToJsonElement(f.readText()) as? JsonObject)
  }.getOrNull()

  private fun borrarCopia(context: Context) {
    val f = fichero(context)
    disco.execute { runCatching { f.delete() } }
  }

  /** Escritura atómica (a un .tmp y rename): un corte a mitad deja la copia anterior
   *  intacta, no un JSON cortado. */
  private fun escribir(f: File, texto: String) {
    runCatching {
      val tmp = File(f.parentFile, f.name + ".tmp")
      tmp.writeText(texto)
      // If the rename fails, the text is written in place, which can leave a cut file if the
      // process dies mid-write.
      if (!tmp.renameTo(f)) { // si el rename falla, se escribe directamente
        f.writeText(texto)
        tmp.delete()
      }
    }
  }

  // ── Subida, con cola ──────────────────────────────────────────────────────

  /** Intento ahora mismo. Falló o no hay red → se queda en la cola y se programa el reintento. */
  suspend fun subir(c: Context, cuerpo: JsonObject): Triple<Boolean, String?, String?> {
    // The body is queued before the POST, so a process death mid-request still leaves it for
    // reintentar. It only leaves the queue once the server answers without an error.
    val id = encolar(c, cuerpo)
    val en = Idioma.en(c)
    return try {
      val data = Red.post("api/movil/gps", cuerpo)
      val error = data.s("error")
      // Guardado de verdad sale de la cola; si no, se reintenta más tarde.
      if (error == null) quitar(c, id) else programarReintento(c)
      Triple(error == null, data.s("sesionId"), error)
    } catch (f: Red.Fallo) {
      programarReintento(c)
      Triple(false, null, f.message)
    } catch (e: Exception) {
      programarReintento(c)
      Triple(false, null, EsquiGrabacionTextos.t(en, "sin conexi\u00f3n: se subir\u00e1 solo cuando haya red"))
    }
  }

  /** Vacía la cola: lo que se guarda (o el backend rechaza con un 4xx que no es 401) sale;
   *  lo demás (sin red, o sesión caída) se queda. `true` si ya no queda nada. */
  @Suppress("SwallowedException")
  suspend fun reintentar(c: Context): Boolean {
    for ((id, body) in leerCola(c)) {
      try {
        val data = Red.post("api/movil/gps", body)
        if (data.s("error") == null || data.b("ok")) quitar(c, id)
      } catch (f: Red.Fallo) {
        // 401 = sesión caída: se queda para la próxima vez
        if (f.codigo in 400..499 && f.codigo != 401) quitar(c, id) else return false
      } catch (e: Exception) {
        // Any other failure, such as no network, stops the pass and keeps the rest queued.
        return false
      }
    }
    // The queue is re-read rather than assumed empty, since encolar may have added entries during
    // the loop.
    return leerCola(c).isEmpty()
  }

  /** Hay al menos una sesión esperando en la cola. */
  fun hayPendientes(c: Context): Boolean = leerCola(c).isNotEmpty()

  private val cola = Any() // leer-modificar-escribir de la cola, siempre bajo este cerrojo

  private fun ficheroCola(context: Context) = File(context.filesDir, "esqui-pendientes.json")

  /**
   * Java monitors are reentrant, so encolar and quitar can call leerCola and escribirCola while
   * already holding this lock.
   */
  private fun leerCola(context: Context): List<Pair<String, JsonObject>> = synchronized(cola) {
    runCatching {
      val f = ficheroCola(context)
      if (!f.isFile) null else EsquiGrabacionLogica.leerCola(Red.json.parseToJsonElement(f.readText()))
    }.getOrNull() ?: emptyList()
  }

  private fun escribirCola(context: Context, xs: List<Pair<String, JsonObject>>) = synchronized(cola) {
    val f = ficheroCola(context)
    // An empty queue deletes the file. Here escribir runs on the caller's thread, inside the lock,
    // not on the disco executor.
    if (xs.isEmpty()) runCatching { f.delete() } else escribir(f, EsquiGrabacionLogica.colaJson(xs).toString())
  }

  /** @return el id de la entrada en la cola. */
  private fun encolar(context: Context, body: JsonObject): String = synchronized(cola) {
    val id = UUID.randomUUID().toString()
    escribirCola(context, EsquiGrabacionLogica.encolar(leerCola(context), id, body))
    id
  }

  private fun quitar(context: Context, id: String) = synchronized(cola) {
    escribirCola(context, leerCola(context).filterNot { it.first == id })
  }

  /** Pide el reintento al sistema, que espera a que haya red. */
  fun programarReintento(c: Context) {
    val peticion = OneTimeWorkRequest.Builder(EsquiGrabacionTrabajo::class.java)
      .setConstraints(
        Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build()
      )
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
      .build()
    runCatching {
      WorkManager.getInstance(c)
        .enqueueUniqueWork("esqui-subir", ExistingWorkPolicy.REPLACE, peticion)
    }
  }
}
