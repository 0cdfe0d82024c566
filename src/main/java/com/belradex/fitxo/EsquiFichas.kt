package com.belradex.fitxo

import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Cola de interacciones con las fichas. La cola vive en disco y se envía al
 * servidor en lotes cuando hay sesión.
 *
 * Cada evento es `{id,tipo,estacion,negocio,accion,donde,ts}`.
 */
object EsquiFichas {

    data class Evento(
        val id: String,
        val tipo: String,
        val estacion: String,
        val negocio: String,
        val accion: String,
        val donde: String,
        val ts: Long,
    )

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cerrojo = Any()
    private val escritura = Any()

    // Tope de la cola: más de MAXIMO eventos se podan desde los más viejos.
    const val MAXIMO = 2000
    const val POR_LOTE = 200

    private var cargada = false
    private val cola = mutableListOf<Evento>()
    private var enviando = false
    private var programado = false
    private fun fichero(): File? =
        runCatching { File(Red.contexto.filesDir, "ficha-eventos.json") }.getOrNull()

    /** Recorta por los MÁS VIEJOS: se quedan los últimos [maximo] eventos. */
    fun recortar(xs: List<Evento>, maximo: Int = MAXIMO): List<Evento> =
        if (xs.size > maximo) xs.takeLast(maximo) else xs

    /** Acciones de una marca: «heEstado» y/o «guardar», según lo marcado. */
    fun accionesMarca(heEstado: Boolean?, quieroIr: Boolean?): List<String> = buildList {
        if (heEstado == true) add("heEstado")
        if (quieroIr == true) add("guardar")
    }

    /** Acción del voto: solo cuando el voto nuevo coincide con el pedido y no es 0. */
    fun accionVoto(nuevo: Int, pedido: Int): String? =
        if (nuevo != pedido || nuevo == 0) null else if (nuevo > 0) "arriba" else "abajo"

    /** Cuerpo del POST — lo consumen `enviar` y `guardar` (una sola forma). */
    fun cuerpo(lote: List<Evento>): JsonObject = buildJsonObject {
        put("eventos", buildJsonArray {
            lote.forEach { e ->
                add(buildJsonObject {
                    put("id", e.id); put("tipo", e.tipo); put("estacion", e.estacion)
                    put("negocio", e.negocio); put("accion", e.accion)
                    put("donde", e.donde); put("ts", e.ts)
                })
            }
        })
    }

    /** Parseo tolerante del fichero de cola (corrupción/vacío → vacío). */
    private fun aEvento(o: JsonObject): Evento? { return Evento(
        id = o.s("id") ?: return null,
        tipo = o.s("tipo") ?: return null,
        estacion = o.s("estacion") ?: return null,
        negocio = o.s("negocio") ?: return null,
        accion = o.s("accion") ?: return null,
        donde = o.s("donde") ?: "ficha",
        ts = o.d("ts")?.toLong() ?: return null,
    ) }

    /**
     * Text that is unparseable or not an array gives an empty list. Incomplete entries are
     * skipped.
     */
    fun leer(texto: String): List<Evento> = runCatching {
        (Red.json.parseToJsonElement(texto) as? JsonArray)
            ?.mapNotNull { (it as? JsonObject)?.let(::aEvento) }
    }.getOrNull().orEmpty()

    fun apuntar(tipo: String, estacion: String, negocio: String, accion: String, donde: String = "ficha") {
        val e = Evento(UUID.randomUUID().toString(), tipo, estacion, negocio,
            accion, donde, System.currentTimeMillis() / 1000)
        synchronized(cerrojo) {
            cargar()
            cola.add(e)
            // Recorte ya: que la cola no crezca sin tope entre dos envíos.
            val r = recortar(cola)
            // Rebuild only when pruned. For example, 2001 events become 2000, and the oldest one
            // is dropped.
            if (r.size != cola.size) { cola.clear(); cola.addAll(r) }
        }
        guardar()
        programar()
    }

    /** Apunta el voto si [accionVoto] da una acción. */
    fun voto(tipo: String, estacion: String, negocio: String, nuevo: Int, pedido: Int) {
        val a = accionVoto(nuevo, pedido) ?: return
        apuntar(tipo, estacion, negocio, a)
    }

    /** «He estado» + «guardar»: un evento por cada marca activa. */
    fun marca(tipo: String, estacion: String, negocio: String, heEstado: Boolean?, quieroIr: Boolean?) {
        accionesMarca(heEstado, quieroIr).forEach { a -> apuntar(tipo, estacion, negocio, a) }
    }

    private fun cargar() {
        if (cargada) return
        // Set before reading, so a missing or unreadable file is tried only once per process.
        cargada = true
        val f = fichero() ?: return
        if (!f.exists()) return
        val leido = runCatching { f.readText() }.getOrDefault("")
        // Los que ya estaban en disco salen PRIMERO: son los más viejos.
        cola.addAll(0, leer(leido))
    }

    internal fun guardar() {
        val f = fichero() ?: return
        // On IO, one write at a time: take the snapshot under the lock and write it while
        // holding the write lock. Write errors are dropped.
        alcance.launch {
            synchronized(escritura) {
                val copia = synchronized(cerrojo) { cola.toList() }
                runCatching { f.writeText(cuerpo(copia)["eventos"].toString()) }
            }
        }
    }

    internal fun programar() {
        // At most one timer is pending. Extra calls within the 15 s wait are merged into it.
        synchronized(cerrojo) { if (programado) return; programado = true }
        alcance.launch {
            delay(15_000)
            // Clear the flag before sending, so an apuntar made during the send can schedule the
            // next timer.
            synchronized(cerrojo) { programado = false }
            enviar()
        }
    }

    /** Envía un lote de hasta [POR_LOTE] eventos si hay sesión; si tras un envío
     *  correcto quedan eventos, se vuelve a [programar]. */
    fun enviar() {
        val lote = synchronized(cerrojo) {
            cargar()
            // This return exits enviar itself and releases the lock. The enviando flag stops a
            // second call from sending the same batch before the first one ends.
            if (enviando || cola.isEmpty()) return
            // Sin sesión NO se vacía: esperar mejor que perder interacciones.
            runCatching { Sesion.clave(Red.contexto) }.getOrNull() ?: return
            enviando = true
            // take copies the oldest POR_LOTE events, so the coroutine works on a list that later
            // changes to cola cannot alter.
            cola.take(POR_LOTE)
        }
        alcance.launch {
            val ok = runCatching { Red.post("api/movil/esqui/fichas", cuerpo(lote)) }.isSuccess
            val hechos = lote.map { it.id }.toSet()
            val reprogramar = synchronized(cerrojo) {
                // Remove by id, not by count. While the POST runs, apuntar can append events and
                // recortar can prune the oldest ones. Matching ids keeps newer events and never
                // removes the wrong ones.
                if (ok) cola.removeAll { it.id in hechos }
                enviando = false
                // A failed send does not reschedule. The batch stays queued until the next apuntar
                // or enviar.
                ok && cola.isNotEmpty()
            }
            // On failure the queue is unchanged, so the file needs no rewrite.
            if (ok) guardar()
            if (reprogramar) programar()
        }
    }
}
