package com.belradex.fitxo

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import com.belradex.fitxo.ColaGymLogica.Op
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Cola persistente de cambios de la sesión de gimnasio: cada cambio se guarda al instante en esta cola
 *  y se manda en segundo plano al servidor, de uno en uno y reintentando si no hay red. */
object ColaGym {
    private lateinit var app: Context
    private var arrancada = false
    /**
     * Main dispatcher: saliendo, vaciando and prisa are plain collections, so every access stays
     * on the main thread.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Operaciones pendientes por sesión; se guardan también en las preferencias. */
    val colas = MutableStateFlow<Map<String, List<Op>>>(emptyMap())

    /** Sesiones cuyo último envío no se pudo entregar y esperan reintento. */
    val sinConexion = MutableStateFlow<Set<String>>(emptySet())

    /** Cada vaciado completo de una cola entrega la sesión y lo que el servidor respondió al último envío. */
    val vacia = MutableSharedFlow<Pair<String, JsonObject>>(extraBufferCapacity = 8)

    /** Ops que el servidor rechazó sin posibilidad de reintento: se descartan. Lleva el error para que la
     *  pantalla lo muestre. */
    val rechazo = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 8)

    /** Id de la op que se está enviando ahora, por sesión. */
    private val saliendo = mutableMapOf<String, String>()

    /** Sesiones con vaciado en marcha (una cola trabaja sola a la vez). */
    private val vaciando = mutableSetOf<String>()

    /** Sesiones que deben saltarse la espera de reintento (al volver la red o al esperar la cola vacía). */
    private val prisa = mutableSetOf<String>()

    private fun prefs() = app.getSharedPreferences("fitxo", Context.MODE_PRIVATE)

    /** Idempotente: suscribe el cambio de red una vez y reanuda las colas guardadas. */
    fun arrancar(c: Context) {
        if (arrancada) return
        arrancada = true
        app = c.applicationContext
        // Only keys with the colaGym. prefix are read, and entries that decode to no ops are
        // skipped.
        colas.value = prefs().all
            .mapNotNull { (k, v) ->
                if (!k.startsWith("colaGym.")) return@mapNotNull null
                val ops = ColaGymLogica.decodificar(v as? String)
                if (ops.isEmpty()) null else k.removePrefix("colaGym.") to ops
            }
            .toMap()
        // Al volver la red, cada cola pendiente salta su espera.
        runCatching {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Network callbacks arrive off the main thread; launching on alcance keeps the
                    // prisa and despertar changes on the main thread.
                    alcance.launch { colas.value.keys.forEach { prisa.add(it); despertar(it) } }
                }
            })
        }
        colas.value.keys.forEach { despertar(it) }
    }

    fun pendientes(sesion: String): List<Op> = colas.value[sesion].orEmpty()
    fun hayPendiente(sesion: String): Boolean = pendientes(sesion).isNotEmpty()

    /** Encola un cambio y arranca el vaciado. Devuelve false si los campos no forman una op. */
    fun meter(c: Context, sesion: String, campos: Map<String, Any?>): Boolean {
        arrancar(c)
        val op = ColaGymLogica.op(campos) ?: return false
        poner(sesion, ColaGymLogica.fundir(pendientes(sesion), op, saliendo[sesion]))
        despertar(sesion)
        return true
    }

    fun olvidar(c: Context, sesion: String) {
        arrancar(c)
        poner(sesion, emptyList())
        sinConexion.value = sinConexion.value - sesion
    }

    /** Se resuelve cuando la cola está vacía (de inmediato si ya lo estaba) o pasado el plazo; mientras,
     *  la cola salta su espera de reintento. Devuelve si quedó vacía. */
    suspend fun esperarVacia(sesion: String, ms: Long = 20_000): Boolean {
        if (!hayPendiente(sesion)) return true
        prisa.add(sesion)
        despertar(sesion)
        val fin = System.currentTimeMillis() + ms
        // Polls every 300 ms; with the default of 20 s that is about 67 checks.
        while (hayPendiente(sesion) && System.currentTimeMillis() < fin) delay(300)
        return !hayPendiente(sesion)
    }

    /** Sustituye la cola de la sesión en el flow y en las preferencias. */
    private fun poner(sesion: String, ops: List<Op>) {
        // An empty list removes the session from the map and from the preferences.
        colas.value = if (ops.isEmpty()) colas.value - sesion else colas.value + (sesion to ops)
        prefs().edit().also {
            if (ops.isEmpty()) it.remove("colaGym.$sesion") else it.putString("colaGym.$sesion", ColaGymLogica.codificar(ops))
        }.apply()
    }

    private fun quitar(sesion: String, id: String) = poner(sesion, pendientes(sesion).filterNot { it.id == id })

    private fun despertar(sesion: String) {
        // At most one drain per session, so ops go out strictly in order.
        if (sesion in vaciando || !hayPendiente(sesion)) return
        vaciando.add(sesion)
        // The finally block frees the session even on an exception or cancellation, so a later
        // despertar can start a new drain.
        alcance.launch { try { vaciar(sesion) } finally { vaciando.remove(sesion) } }
    }

    /** Envía de una en una las ops pendientes. En éxito la quita; si el servidor la rechaza sin reintento,
     *  la descarta y avisa; si no, marca la sesión sin conexión y espera antes de reintentar. */
    private suspend fun vaciar(sesion: String) {
        var intentos = 0
        while (true) {
            val op = pendientes(sesion).firstOrNull() ?: return
            saliendo[sesion] = op.id
            val (codigo, j) = Red.postCorto("api/movil/sesion",
                JsonObject(op.campos + ("sessionId" to JsonPrimitive(sesion))))
            saliendo.remove(sesion)
            if (codigo == 200) {
                quitar(sesion, op.id)
                sinConexion.value = sinConexion.value - sesion
                // Solo al quedar la cola vacía se avisa, con la respuesta del último envío.
                if (!hayPendiente(sesion)) {
                    // With no collector at that moment the event is lost, since this flow keeps no
                    // replay.
                    vacia.tryEmit(sesion to j)
                    // A failure here must not stop the drain loop.
                    if (j.b("enCurso")) runCatching { RelojGym.cambio(app) }
                }
                // After a success the next failure starts the wait over from the first attempt.
                intentos = 0
                continue
            }
            if (!ColaGymLogica.reintentar(codigo)) {
                quitar(sesion, op.id)
                rechazo.tryEmit(sesion to (j.s("error") ?: "Error $codigo"))
                // A rejected op is dropped with no wait, and the next one is sent right away.
                continue
            }
            // Reintento: espera según los intentos, salvo que llegue prisa.
            intentos++
            sinConexion.value = sinConexion.value + sesion
            val hasta = System.currentTimeMillis() + ColaGymLogica.espera(intentos)
            // A prisa left from before this failure is dropped, so only one arriving during the
            // wait shortens it.
            prisa.remove(sesion)
            while (System.currentTimeMillis() < hasta && sesion !in prisa) delay(500)
            // Cleared so the next failure waits its full time again.
            prisa.remove(sesion)
        }
    }
}
