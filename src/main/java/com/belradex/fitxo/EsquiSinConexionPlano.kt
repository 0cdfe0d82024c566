/*
 * Keeps, for each ski station, the live state of its downloadable offline 3D map and shows it in a
 * bottom sheet. The sheet gets its shared instance from de, which asks cargarPaquetes for the
 * server catalogue and shows the options with their sizes. Tapping download calls descargar, which
 * starts bajar on the instance's own coroutine scope, so leaving the screen does not stop it.
 * bajar builds the copy in a side folder, checks its size and optional SHA-256, and only then
 * swaps it into the station folder. All UI-facing fields are Compose state, so writes from bajar
 * or cargarPaquetes redraw the sheet.
 */
package com.belradex.fitxo

import android.content.Context
import android.os.StatFs
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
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
    /**
     * Download phase shown by the sheet: Nada when idle, Bajando with bytes done and expected
     * total, and Fallo with a message that is ready to display.
     */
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

    /**
     * Written on the main thread by descargar and cancelar, and from the IO thread by the progress
     * updates inside bajar.
     */
    var fase by mutableStateOf<Fase>(Fase.Nada)
        private set

    /**
     * Network type last read by cargarPaquetes or by a failed bajar; it picks the error wording
     * and the sheet's "connect" hint. It stays null until the first catalogue load.
     */
    var red by mutableStateOf<EsquiSinConexionLogica.Red?>(null)
        private set

    /**
     * descargar checks this to refuse a second download, so fase must become Bajando before the
     * job is launched.
     */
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
        // The network is read before the fetch so that the failure branch can choose between the
        // offline wording and the generic wording.
        red = EsquiSinConexionCopiaPlano.red(app)
        try {
            val nuevo = withContext(Dispatchers.IO) {
                EsquiSinConexionLogica.leerPaquetes(
                    texto(EsquiSinConexionLogica.URL_PAQUETES)
                )
            }
            // A catalogue that fails to parse, or that belongs to another station, counts as a
            // failure and goes to the catch below.
            if (nuevo == null || nuevo.estacion != estacion) throw IOException("paquetes.json")
            paquetes = nuevo
            falloPaquetes = null
        } catch (e: Exception) {
            // Cancellation, for example when the sheet's LaunchedEffect leaves composition, must
            // propagate and not be turned into an error text.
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
    /**
     * The job of the newest download. bajar compares it with its own job, so an older, cancelled
     * run never resets fase or clears this field for a newer one.
     */
    private var trabajo: Job? = null
    /**
     * Volatile because bajar sets it on an IO thread while cancelar reads it on the main thread.
     * Cancelling the call is what unblocks execute() or a read that is stuck waiting for the
     * network.
     */
    @Volatile private var llamada: Call? = null

    /**
     * Returns without doing anything if no catalogue has loaded yet or if a download is already
     * running. The version used is the one of the catalogue held at the moment of the tap.
     */
    fun descargar(o: EsquiSinConexionLogica.Paquetes.Opcion, en: Boolean) {
        val catalogo = paquetes ?: return
        if (bajando) return
        // Set synchronously, before launch, so a second tap in the same frame already sees
        // bajando. The option's advertised size is the total until the server's length is known.
        fase = Fase.Bajando(0, o.bytes)
        // A cancelled download may still be cleaning up its temporary folder: it finishes first.
        val previos = alcance.coroutineContext[Job]?.children?.toList().orEmpty()
        trabajo = alcance.launch {
            previos.forEach { it.join() }
            bajar(o, catalogo.version, en)
        }
    }

    /** Interrumpe la bajada en curso. */
    fun cancelar() {
        // Cancelling the job alone would not interrupt a blocking socket read, so the OkHttp call
        // is cancelled too. fase is reset right away, and bajar's cleanup leaves it alone because
        // trabajo is no longer its job.
        trabajo?.cancel()
        llamada?.cancel()
        trabajo = null
        fase = Fase.Nada
    }

    /**
     * The running download is stopped first so that it cannot move a fresh copy into the folder
     * that is about to be deleted.
     */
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
        // Any null here (no folder, or a file name that cannot be turned into a URL) ends in Fallo
        // without touching the disk.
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
        // This is the same Job that descargar stored in trabajo, because it is the launched
        // coroutine itself.
        val yo = currentCoroutineContext()[Job]
        try {
            estado = withContext(Dispatchers.IO) {
                nueva.deleteRecursively()
                // mkdirs returns false when the folder already exists, so that case is only an
                // error when the path is not a directory.
                if (!nueva.mkdirs() && !nueva.isDirectory) throw IOException("carpeta")
                val indiceJson = texto(urlIndice)
                val indice = EsquiSinConexionLogica.leerIndice(indiceJson)
                    ?: throw IOException("índice")
                // An index built for another station, option or catalogue version is rejected
                // before any large transfer starts.
                if (!EsquiSinConexionLogica.indiceValido(indice, estacion, opcion.id, version)) {
                    throw IOException("índice de otra versión")
                }
                File(nueva, "indice.json").writeText(indiceJson)

                // Cancellation is checked here because the index fetch above cannot be interrupted
                // by coroutine cancellation.
                ensureActive()
                val paquete = File(nueva, "plano.paquete")
                val sha = MessageDigest.getInstance("SHA-256")
                val bytes = ByteArray(256 * 1024)
                val peticion = Request.Builder().url(urlPaquete).build()
                cliente.newCall(peticion).also { llamada = it }.execute().use { respuesta ->
                    if (respuesta.code != 200) throw IOException("HTTP ${respuesta.code}")
                    val cuerpo = respuesta.body ?: throw IOException("vacío")
                    // contentLength is -1 when the server sends no length. In that case, as with
                    // 0, the option's advertised bytes are used as the total for the percentage.
                    val total = cuerpo.contentLength().takeIf { it > 0 } ?: opcion.bytes
                    cuerpo.byteStream().use { entrada ->
                        paquete.outputStream().use { salida ->
                            var hechos = 0L
                            var ultimaTanda = 0L
                            while (true) {
                                // A cancelled coroutine stops between buffers. A read that is
                                // already blocked is ended by llamada.cancel() in cancelar.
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
                            // A final update after the end of the stream shows the exact count,
                            // even if the last part was below the 512 KB step.
                            fase = Fase.Bajando(hechos, total)
                        }
                    }
                }
                llamada = null
                ensureActive()

                // The file must match the index's byte count exactly. The hash is compared only
                // when the option carries a non-empty sha256.
                if (paquete.length() != indice.bytes) throw IOException("tamaño")
                // %02x on a signed byte prints its unsigned value, so the byte -1 becomes "ff" and
                // 10 becomes "0a", giving 64 lowercase hex characters.
                val huella = sha.digest().joinToString("") { "%02x".format(it) }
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
                // The state file is written only after both checks pass, so a folder that contains
                // estado.json has passed the size check and, when an option hash is given, the
                // hash check.
                File(nueva, "estado.json").writeText(EsquiSinConexionLogica.escribirEstado(nuevoEstado))

                // Se olvida la copia en memoria, se borra la vieja y se mueve la nueva.
                EsquiSinConexionCopiaPlano.olvidar(estacion)
                destino.deleteRecursively()
                if (!nueva.renameTo(destino)) throw IOException("mover")
                EsquiSinConexionCopiaPlano.olvidar(estacion)
                nuevoEstado
            }
            // Reached only when the IO block returned. estado has already been set to the new
            // state at this point.
            fase = Fase.Nada
        } catch (e: Throwable) {
            llamada = null
            // NonCancellable lets the temporary folder be deleted even while this coroutine is
            // being cancelled. A later download that joins this job waits for it.
            withContext(NonCancellable + Dispatchers.IO) { nueva.deleteRecursively() }
            if (e is CancellationException) {
                // A cancelled run resets the phase only if it is still the current download.
                // Otherwise cancelar or a newer run already owns fase.
                if (fase is Fase.Bajando && trabajo === yo) fase = Fase.Nada
                return
            }
            // The network is read again so that the message can tell a lost connection apart from
            // other failures.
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
            // This is cleared only when no newer download has replaced this job, so a stale finish
            // never drops the reference to a running one.
            if (trabajo === yo) trabajo = null
        }
    }

    companion object {
        /**
         * The map is shared across threads, so de only touches it inside synchronized. Its entries
         * are never removed here.
         */
        private val todas = HashMap<String, EsquiSinConexionPlano>()

        /** Una instancia por estación, en el proceso de la app: sobrevive a las pantallas. */
        fun de(c: Context, estacion: String): EsquiSinConexionPlano =
            synchronized(todas) {
                // Only the application context is kept, so the instance that outlives the screens
                // does not hold on to an activity.
                todas.getOrPut(estacion) { EsquiSinConexionPlano(c.applicationContext, estacion) }
            }

        /**
         * One client is shared by the catalogue and index fetches and by the package stream. The
         * 60 s read timeout applies to each read, not to the whole transfer.
         */
        private val cliente by lazy {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /**
         * This blocks the calling thread, so callers use it from Dispatchers.IO. Any status other
         * than 200, or a missing body, throws IOException.
         */
        internal fun texto(u: String): String = cliente
            .newCall(Request.Builder().url(u).header("Cache-Control", "no-cache").build())
            .execute().use {
                if (it.code != 200) throw IOException("HTTP ${it.code}")
                it.body?.string() ?: throw IOException("vacío")
            }
    }
}

/**
 * La hoja «Plano sin conexión»: lo bajado y su versión, las opciones del servidor con lo que
 * ocupan y el aviso de espacio, la bajada con su avance, y borrar.
 */
@Composable
fun EsquiSinConexionHoja(d: EsquiSinConexionPlano, cerrar: () -> Unit) {
    val c = LocalContext.current
    val en = Idioma.en(c)
    fun t(s: String) = EsquiPlano3DTextos.t(en, s)
    // Free space is measured once while the sheet stays composed. If StatFs throws, libres is null
    // and that null is passed on to the space logic.
    val libres = remember { runCatching { StatFs(c.filesDir.path).availableBytes }.getOrNull() }
    var elegida by remember { mutableStateOf<String?>(null) }
    var conDatos by remember { mutableStateOf(false) }
    var borrar by remember { mutableStateOf(false) }
    // This is keyed on the station and cancelled when the sheet leaves composition. That stops
    // only the catalogue load, never a download.
    LaunchedEffect(d.estacion) { d.cargarPaquetes(en) }
    val p = d.paquetes
    val estado = d.estado
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)).background(Tinta.papel)
                .navigationBarsPadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(t("Plano sin conexión"), color = Tinta.negro, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(t("Para usar el plano arriba, donde no hay cobertura. Solo Sierra Nevada y Pradollano."), color = Tinta.grisTexto, fontSize = 14.sp)
            if (estado != null) {
                Text(String.format(Locale.ROOT, t("Descargado: %s · %s"), EsquiSinConexionLogica.tituloOpcion(estado.opcion, estado.titulo, en),
                    EsquiSinConexionLogica.tamano(estado.bytes, en)), color = Tinta.negro, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (EsquiSinConexionLogica.hayNueva(estado, p)) {
                    Text(t("Hay una versión nueva del plano: elige y vuelve a descargarlo para tenerla."), color = Tinta.aviso, fontSize = 14.sp)
                }
            }
            // While a download runs, only its progress and the cancel button are shown. The
            // options, the errors and the delete action come back once fase leaves Bajando.
            when (val fase = d.fase) {
                is EsquiSinConexionPlano.Fase.Bajando -> {
                    val pct = EsquiSinConexionLogica.porcentaje(fase.hechos, fase.total)
                    Text(String.format(Locale.ROOT, t("Descargando… %d %% · %s%s"), pct, EsquiSinConexionLogica.texto(fase.hechos, en),
                        String.format(Locale.ROOT, t(" de %s"), EsquiSinConexionLogica.texto(fase.total, en))), color = Tinta.negro, fontSize = 15.sp)
                    LinearProgressIndicator({ pct / 100f }, Modifier.fillMaxWidth(), color = Tinta.turquesa)
                    Text(t("Deja la app abierta hasta que acabe."), color = Tinta.grisTexto, fontSize = 13.sp)
                    BotonCristal(t("Cancelar")) { d.cancelar() }
                }
                else -> {
                    if (fase is EsquiSinConexionPlano.Fase.Fallo) Text(fase.texto, color = Tinta.mal, fontSize = 14.sp)
                    d.falloPaquetes?.let { Text(it, color = Tinta.mal, fontSize = 14.sp) }
                    if (p != null) {
                        // Until the user taps a row, the option comes from opcionInicial, using
                        // the downloaded option and the free space.
                        val id = elegida ?: EsquiSinConexionLogica.opcionInicial(p, estado?.opcion, libres)
                        for (o in p.opciones) {
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Tinta.tarjeta)
                                    .clickable { elegida = o.id }.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                RadioButton(o.id == id, { elegida = o.id })
                                Column(Modifier.weight(1f)) {
                                    Text(EsquiSinConexionLogica.tituloOpcion(o.id, o.titulo, en) + if (o.id == p.recomendada) t(" (recomendada)") else "",
                                        color = Tinta.negro, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                    if (o.texto.isNotEmpty()) Text(o.texto, color = Tinta.grisTexto, fontSize = 13.sp)
                                }
                                Text(EsquiSinConexionLogica.tamano(o.bytes, en), color = Tinta.grisTexto, fontSize = 14.sp)
                            }
                        }
                        p.opcion(id.orEmpty())?.let { o ->
                            val reducida = p.opcion("reducida")?.bytes
                            val espacio = EsquiSinConexionLogica.espacio(libres, o.bytes, reducida)
                            EsquiSinConexionLogica.avisoEspacio(espacio, libres, reducida, en)?.let { Text(it, color = Tinta.aviso, fontSize = 14.sp) }
                            // The button is hidden when the chosen option does not fit.
                            // avisoEspacio above can still explain why.
                            if (espacio != EsquiSinConexionLogica.Espacio.NO_CABE) {
                                BotonCristal(String.format(Locale.ROOT, t("Descargar · %s"), EsquiSinConexionLogica.tamano(o.bytes, en))) {
                                    // The network is read again at the moment of the tap, not
                                    // taken from d.red. Mobile data first asks for confirmation,
                                    // and no network does nothing.
                                    when (EsquiSinConexionLogica.alPulsar(EsquiSinConexionCopiaPlano.red(c))) {
                                        EsquiSinConexionLogica.AlPulsar.BAJAR -> d.descargar(o, en)
                                        EsquiSinConexionLogica.AlPulsar.PREGUNTAR_DATOS -> conDatos = true
                                        EsquiSinConexionLogica.AlPulsar.SIN_CONEXION -> Unit
                                    }
                                }
                            }
                            // This hint follows the network that the last catalogue load or failed
                            // download saw.
                            if (d.red == EsquiSinConexionLogica.Red.SIN_RED) {
                                Text(t("Conéctate a internet para descargar la estación."), color = Tinta.grisTexto, fontSize = 13.sp)
                            }
                            if (conDatos) {
                                Text(String.format(Locale.ROOT, t("Estás con datos móviles: gastará %s."), EsquiSinConexionLogica.tamano(o.bytes, en)),
                                    color = Tinta.negro, fontSize = 14.sp)
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    // The confirmation closes before descargar runs, so the
                                    // question does not stay on screen during the download.
                                    BotonCristal(t("Descargar con datos móviles")) { conDatos = false; d.descargar(o, en) }
                                    BotonCristal(t("Más tarde con wifi")) { conDatos = false }
                                }
                            }
                        }
                    }
                    if (estado != null) {
                        if (borrar) {
                            Text(t("¿Borrar el plano descargado?"), color = Tinta.negro, fontSize = 15.sp)
                            Text(t("Sin cobertura, el plano no se verá hasta que la vuelvas a descargar."), color = Tinta.grisTexto, fontSize = 13.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Deleting needs this second tap. d.borrar also cancels any
                                // download and clears estado, which hides this block.
                                BotonCristal(t("Borrar")) { borrar = false; d.borrar() }
                                BotonCristal(t("Cancelar")) { borrar = false }
                            }
                        } else {
                            Text(t("Borrar descarga"), Modifier.clickable { borrar = true }.padding(vertical = 6.dp), color = Tinta.mal, fontSize = 15.sp)
                        }
                    }
                }
            }
            Text(t("Cerrar"), Modifier.fillMaxWidth().clickable(onClick = cerrar).padding(vertical = 10.dp),
                color = Tinta.grisTexto, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
    }
}
