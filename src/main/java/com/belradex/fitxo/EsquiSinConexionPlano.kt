package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * El estado vivo de los planos 3D sin conexión de una estación: la red, los
 * paquetes del servidor y la bajada. Una instancia por estación: la bajada
 * sigue viva fuera de cualquier pantalla.
 */
class EsquiSinConexionPlano private constructor(
    private val app: Context,
    val estacion: String,
) {
    sealed interface Fase {
        data object Nada : Fase
        data class Bajando(val hechos: Long, val total: Long) : Fase
        data class Fallo(val texto: String) : Fase
    }

    /** Lo descargado, o null. */
    var estado by mutableStateOf(EsquiSinConexionCopiaPlano.estado(app, estacion))
        private set

    /** Los paquetes del servidor, o null mientras no se sabe. */
    var paquetes by mutableStateOf<EsquiSinConexionLogica.Paquetes?>(null)
        private set

    /** Texto de error de la carga de paquetes, o null. */
    var falloPaquetes by mutableStateOf<String?>(null)
        private set

    var fase by mutableStateOf<Fase>(Fase.Nada)
        private set

    var red by mutableStateOf<EsquiSinConexionLogica.Red?>(null)
        private set

    val bajando get() = fase is Fase.Bajando

    /** Solo para las pruebas: pone el estado a mano. */
    internal fun ponerParaPruebas(
        paquetes: EsquiSinConexionLogica.Paquetes?,
        fase: Fase,
        estado: EsquiSinConexionLogica.Estado?,
        red: EsquiSinConexionLogica.Red?,
    ) {
        this.paquetes = paquetes
        this.fase = fase
        this.estado = estado
        this.red = red
    }

    /** Lee el catálogo de paquetes del servidor. */
    suspend fun cargarPaquetes(en: Boolean) {
        // Read first, so the error text can tell no network apart from a server failure.
        red = EsquiSinConexionCopiaPlano.red(app)
        try {
            val nuevo = withContext(Dispatchers.IO) {
                EsquiSinConexionLogica.leerPaquetes(
                    texto(EsquiSinConexionLogica.URL_PAQUETES)
                )
            }
            // A catalog for another station is treated like a read failure.
            if (nuevo == null || nuevo.estacion != estacion) throw IOException("paquetes.json")
            paquetes = nuevo
            falloPaquetes = null
        } catch (e: Exception) {
            // Rethrown so a cancelled caller is not reported as a catalog failure.
            if (e is CancellationException) throw e
            // Solo se avisa si no quedan paquetes de una carga anterior.
            if (paquetes == null) {
                falloPaquetes = EsquiPlano3DTextos.t(
                    en,
                    if (red == EsquiSinConexionLogica.Red.SIN_RED)
                        "Sin conexión: no puedo ver lo que ocupa cada opción."
                    else
                        "No he podido ver lo que ocupa cada opción.",
                )
            }
        }
    }

    /** La bajada vive en este alcance, no en el de una pantalla. */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var trabajo: Job? = null
    /**
     * Volatile because it is written on the IO thread and read from cancelar() on the main thread.
     */
    @Volatile private var llamada: Call? = null

    fun descargar(o: EsquiSinConexionLogica.Paquetes.Opcion, en: Boolean) {
        val catalogo = paquetes ?: return
        if (bajando) return
        // Set before launching, so a second call is rejected by the bajando check straight away.
        fase = Fase.Bajando(0, o.bytes)
        trabajo = alcance.launch { bajar(o, catalogo.version, en) }
    }

    /** Interrumpe la bajada en curso. */
    fun cancelar() {
        trabajo?.cancel()
        // trabajo.cancel() only marks the coroutine, while cancelling the call unblocks the
        // pending read.
        llamada?.cancel()
        trabajo = null
        fase = Fase.Nada
    }

    fun borrar() {
        cancelar()
        EsquiSinConexionCopiaPlano.carpeta(app, estacion)?.deleteRecursively()
        EsquiSinConexionCopiaPlano.olvidar(estacion)
        estado = null
    }

    private suspend fun bajar(
        opcion: EsquiSinConexionLogica.Paquetes.Opcion,
        version: String,
        en: Boolean,
    ) {
        val destino = EsquiSinConexionCopiaPlano.carpeta(app, estacion)
        val urlIndice = EsquiSinConexionLogica.urlFichero(opcion.indice)
        val urlPaquete = EsquiSinConexionLogica.urlFichero(opcion.paquete)
        if (destino == null || urlIndice == null || urlPaquete == null) {
            fase = Fase.Fallo(
                EsquiPlano3DTextos.t(en, "No sé de dónde bajarlo.")
            )
            return
        }
        // Todo a un lado y se mueve de golpe: una bajada a medias nunca se ve.
        val nueva = File(destino.parentFile, "$estacion.bajando")
        try {
            estado = withContext(Dispatchers.IO) {
                nueva.deleteRecursively()
                // mkdirs() returns false if the folder already exists, so an existing directory is
                // accepted.
                if (!nueva.mkdirs() && !nueva.isDirectory) throw IOException("carpeta")
                val indiceJson = texto(urlIndice)
                val indice = EsquiSinConexionLogica.leerIndice(indiceJson)
                    ?: throw IOException("índice")
                if (!EsquiSinConexionLogica.indiceValido(indice, estacion, opcion.id, version)) {
                    throw IOException("índice de otra versión")
                }
                File(nueva, "indice.json").writeText(indiceJson)

                // Stops before opening the large download if cancelled while the index was being
                // fetched.
                ensureActive()
                val paquete = File(nueva, "plano.paquete")
                val sha = MessageDigest.getInstance("SHA-256")
                val bytes = ByteArray(256 * 1024)
                val peticion = Request.Builder().url(urlPaquete).build()
                // Kept so cancelar() can abort the HTTP call: ensureActive() alone cannot
                // interrupt a read blocked on the network.
                cliente.newCall(peticion).also { llamada = it }.execute().use { respuesta ->
                    if (respuesta.code != 200) throw IOException("HTTP ${respuesta.code}")
                    val cuerpo = respuesta.body ?: throw IOException("vacío")
                    // contentLength() is -1 when the server sends no length. Then, and for 0, the
                    // size declared in the catalog is used as the total.
                    val total = cuerpo.contentLength().takeIf { it > 0 } ?: opcion.bytes
                    cuerpo.byteStream().use { entrada ->
                        paquete.outputStream().use { salida ->
                            var hechos = 0L
                            var ultimaTanda = 0L
                            while (true) {
                                ensureActive()
                                val leidos = entrada.read(bytes)
                                if (leidos < 0) break
                                salida.write(bytes, 0, leidos)
                                sha.update(bytes, 0, leidos)
                                hechos += leidos
                                // La fase se avisa cada 512 KB.
                                if (hechos - ultimaTanda >= 512 * 1024) {
                                    fase = Fase.Bajando(hechos, total)
                                    ultimaTanda = hechos
                                }
                            }
                            // Reports the last stretch under 512 KB, so hechos ends equal to the
                            // bytes written.
                            fase = Fase.Bajando(hechos, total)
                        }
                    }
                }
                llamada = null
                // Checked again before the existing copy is replaced: a cancellation after the
                // last read must not touch destino.
                ensureActive()

                // The size is checked against the downloaded index, not against the catalog's
                // figure.
                if (paquete.length() != indice.bytes) throw IOException("tamaño")
                val huella = sha.digest().joinToString("") { "%02x".format(it) }
                // With no hash in the catalog, the size check is the only integrity check.
                if (!opcion.sha256.isNullOrEmpty() && !opcion.sha256.equals(huella, ignoreCase = true)) {
                    throw IOException("huella")
                }
                // El estado se escribe lo último.
                val nuevoEstado = EsquiSinConexionLogica.Estado(
                    estacion,
                    opcion.id,
                    opcion.titulo,
                    version,
                    paquete.length() + indiceJson.length,
                    System.currentTimeMillis(),
                )
                File(nueva, "estado.json").writeText(EsquiSinConexionLogica.escribirEstado(nuevoEstado))

                // Se olvida la copia en memoria, se borra la vieja y se mueve la nueva.
                EsquiSinConexionCopiaPlano.olvidar(estacion)
                destino.deleteRecursively()
                if (!nueva.renameTo(destino)) throw IOException("mover")
                // Dropped again after the move, in case something reloaded the old copy in
                // between.
                EsquiSinConexionCopiaPlano.olvidar(estacion)
                nuevoEstado
            }
            fase = Fase.Nada
        } catch (e: Throwable) {
            llamada = null
            // NonCancellable so the temporary folder is still removed when the failure is the
            // cancellation itself.
            withContext(NonCancellable + Dispatchers.IO) { nueva.deleteRecursively() }
            if (e is CancellationException) {
                // A cancellation only clears a download in progress and leaves any other phase as
                // it is.
                if (fase is Fase.Bajando) fase = Fase.Nada
                return
            }
            red = EsquiSinConexionCopiaPlano.red(app)
            fase = Fase.Fallo(
                EsquiPlano3DTextos.t(
                    en,
                    if (red == EsquiSinConexionLogica.Red.SIN_RED)
                        "Sin conexión: no se ha podido bajar."
                    else
                        "No se ha podido bajar el plano. Vuelve a intentarlo con buena cobertura.",
                ),
            )
        } finally {
            trabajo = null
        }
    }

    companion object {
        private val todas = HashMap<String, EsquiSinConexionPlano>()

        /** Una instancia por estación, en el proceso de la app: sobrevive a las pantallas. */
        fun de(c: Context, estacion: String): EsquiSinConexionPlano =
            synchronized(todas) {
                // The application context is stored because the instance outlives any screen.
                todas.getOrPut(estacion) { EsquiSinConexionPlano(c.applicationContext, estacion) }
            }

        private val cliente by lazy {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /**
         * Blocking: callers run it on Dispatchers.IO. no-cache asks for a fresh copy and not one
         * held by a cache.
         */
        internal fun texto(u: String): String = cliente
            .newCall(Request.Builder().url(u).header("Cache-Control", "no-cache").build())
            .execute().use {
                if (it.code != 200) throw IOException("HTTP ${it.code}")
                it.body?.string() ?: throw IOException("vacío")
            }
    }
}
