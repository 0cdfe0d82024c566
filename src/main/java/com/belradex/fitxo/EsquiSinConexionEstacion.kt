package com.belradex.fitxo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Copia sin conexión de UNA estación, en memoria mientras viva la app y en el disco del
 * teléfono si se baja.
 *
 * El estado NO vive en el botón que se pulsa: así salir de la vista no corta la descarga.
 * El pedido «en cuanto haya wifi» es PERSISTENTE: sobrevive a reiniciar la app, y una
 * vigilancia de la red lo dispara cuando vuelve la red.
 *
 * La lógica (qué se baja y cuándo) vive en `EsquiSinConexionLogica`.
 */
class EsquiSinConexionEstacion private constructor(
    private val app: Context,
    val id: String,
) {
    sealed interface Fase {
        /** Sin bajar. */
        data object Nada : Fase
        /** Pedida, esperando a tener conexión. Persiste entre arranques de la app. */
        data object Pendiente : Fase
        /** Bajando ahora: cuántos ficheros van y cuántos hay, y los bytes acumulados. */
        data class Bajando(val hechos: Int, val total: Int, val bytes: Long) : Fase
        /** Lista en este teléfono (bytes que ocupa). */
        data class Lista(val bytes: Long) : Fase
        /** Falló lo esencial; lo ya bajado se queda para reanudar. */
        data class Fallo(val texto: String) : Fase
    }

    var fase: Fase by mutableStateOf<Fase>(Fase.Nada)
        private set

    /** Peso estimado del paquete que ofrece el servidor. */
    var estimado: Long? by mutableStateOf(null)
        private set

    /** Si se ofrece la copia sin conexión: ya hay copia o el servidor tiene paquete. */
    var ofrecida: Boolean by mutableStateOf(false)
        private set

    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Un objeto por estación mientras viva el proceso: así no hay dos bajadas a la vez de lo mismo.
    companion object {
        private val todas = HashMap<String, EsquiSinConexionEstacion>()
        fun de(c: Context, id: String) = synchronized(todas) {
            todas.getOrPut(id) { EsquiSinConexionEstacion(c.applicationContext, id) }
        }

        /** Cliente propio con tiempos de espera más largos que los de por defecto. */
        private val cliente: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }

        /** Pide una ruta al servidor propio; null si falla o viene vacía. */
        private fun pedir(c: Context, ruta: String): ByteArray? {
            return runCatching {
                val url = BuildConfig.SERVIDOR.trimEnd('/') + "/" + ruta.trimStart('/')
                val peticion = Request.Builder().url(url)
                Sesion.clave(c)?.let { peticion.header("Authorization", "Bearer $it") }
                peticion.header("X-FitOS-Version", "1.1.2")
                    .header("X-FitOS-Plataforma", "android")
                    .header("X-FitOS-Android", "1.0")
                    .header("X-FitOS-Idioma-App", Idioma.actual(c))
                    .header("Cache-Control", "no-cache")
                cliente.newCall(peticion.build()).execute().use { resp ->
                    if (resp.code == 200) resp.body?.bytes()?.takeIf(ByteArray::isNotEmpty) else null
                }
            }.getOrNull()
        }

        /** Pide una URL completa fuera del servidor propio (el PDF del plano). */
        internal fun pedirFuera(u: String): ByteArray? = runCatching {
            cliente.newCall(Request.Builder().url(u).build()).execute().use { r ->
                if (r.code == 200) r.body?.bytes() else null
            }
        }.getOrNull()
    }

    private val prefs get() = app.getSharedPreferences("fitxo", Context.MODE_PRIVATE)
    private val clavePendiente get() = "esqui.sinConexion.pendiente.$id"

    /** Si hay un pedido de bajada persistido (la vigilancia debe arrancar y el botón
     *  reflejarlo aunque el pedido venga de un arranque anterior). */
    private var pendiente: Boolean
        get() = prefs.getBoolean(clavePendiente, false)
        set(valor) {
            prefs.edit { if (valor) putBoolean(clavePendiente, true) else remove(clavePendiente) }
        }

    /** La descarga en curso. Vive en ESTE objeto, no en la vista: salir del mapa no la para. */
    private var trabajo: Job? = null
    private val bajando get() = trabajo != null

    /** La vigilancia de red: al volver la conexión, despierta al bajador en cola. */
    private var vigia: ConnectivityManager.NetworkCallback? = null

    // Ficha y URL del PDF de la última orden: la vigilancia las necesita después.
    private var rutaFicha: String? = null
    private var urlPdf: String? = null

    init {
        EsquiSinConexionCopia.estado(app, id)?.let {
            fase = Fase.Lista(it.bytes)
            ofrecida = true
        } ?: run {
            // Sin copia, pero con el pedido persistido: se reanuda al volver la conexión.
            if (pendiente) fase = Fase.Pendiente
        }
    }

    // ── Consultas ──

    /** Solo para pruebas: fija el estado a mano. */
    internal fun ponerParaPruebas(fase: Fase, estimado: Long?) {
        this.fase = fase
        this.estimado = estimado
        this.ofrecida = true
    }

    private suspend fun paquete(): EsquiSinConexionLogica.Paquete? = withContext(Dispatchers.IO) {
        pedir(app, EsquiSinConexionLogica.rutaPaquete(id))?.let {
            EsquiSinConexionLogica.leerPaquete(it.toString(Charsets.UTF_8))
        }
    }

    /** Al abrir el mapa: mira si el servidor ofrece copia y si la que hay debe ponerse al día. */
    suspend fun alAbrir(rutaFicha: String, urlPdf: String?) {
        this.rutaFicha = rutaFicha
        this.urlPdf = urlPdf
        if (pendiente) vigilar() // reanudar si se cerró la app con una descarga pendiente
        val paquete = paquete() ?: return
        ofrecida = true
        estimado = EsquiSinConexionLogica.estimado(paquete)
        // Descarga en SEGUNDO PLANO: si ya hay copia y el paquete trae algo más nuevo, se baja
        // sola (la decisión vive en la lógica).
        if (fase is Fase.Lista &&
            EsquiSinConexionLogica.ponerAlDia(
                EsquiSinConexionCopia.estado(app, id)?.version, paquete.version, bajando,
                EsquiSinConexionCopiaPlano.red(app))
        ) descargar(rutaFicha, urlPdf)
    }

    // ── Orden del botón ──

    /** Pulsar el botón: bajar ya, o lo que decida la lógica según la red. */
    fun alPulsar(rutaFicha: String, urlPdf: String?): EsquiSinConexionLogica.AlPulsar {
        this.rutaFicha = rutaFicha; this.urlPdf = urlPdf
        val accion = EsquiSinConexionLogica.alPulsar(EsquiSinConexionCopiaPlano.red(app))
        if (accion == EsquiSinConexionLogica.AlPulsar.BAJAR) descargar(rutaFicha, urlPdf)
        return accion
    }

    /** Bajar AHORA. El trabajo vive en ESTE objeto, no en la vista: salir del mapa no la para. */
    fun descargar(rutaFicha: String, urlPdf: String?) {
        if (bajando) return // ya va
        dejarPendiente(false)
        trabajo = alcance.launch { val yo = coroutineContext[Job]; try { bajar(rutaFicha, urlPdf) } finally { if (trabajo === yo) trabajo = null } }
    }

    /** «En cuanto tenga wifi»: se persiste el pedido y se vigila la red. */
    fun masTardeConWifi(rutaFicha: String, urlPdf: String?) {
        if (bajando) return // ya se está bajando
        this.rutaFicha = rutaFicha; this.urlPdf = urlPdf
        dejarPendiente(true)
        fase = Fase.Pendiente
        vigilar()
    }

    /** Quitar el pedido pendiente. */
    fun cancelarPendiente() {
        dejarPendiente(false)
        // La copia puede seguir viva de antes: volver a lo que hay, no a «Nada».
        val hay = EsquiSinConexionCopia.estado(app, id)
        fase = if (hay != null) Fase.Lista(hay.bytes) else Fase.Nada
    }

    /** Cancelar una descarga en curso: para la bajada y el botón vuelve a lo que había. NO borra
     *  lo ya bajado: si se retoma, los ficheros enteros se saltan y solo se pide lo que faltaba. */
    fun cancelar() {
        trabajo?.cancel(); trabajo = null
        val hay = EsquiSinConexionCopia.estado(app, id)
        fase = if (hay != null) Fase.Lista(hay.bytes) else Fase.Nada
    }

    /** Borrar la copia. */
    fun borrar() {
        trabajo?.cancel(); trabajo = null // una bajada en curso no resucita la copia borrada
        dejarPendiente(false)
        EsquiSinConexionCopia.carpeta(app, id)?.deleteRecursively()
        fase = Fase.Nada
    }

    private fun dejarPendiente(si: Boolean) {
        pendiente = si
        if (!si) {
            vigia?.let { runCatching {
                app.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it)
            } }
            vigia = null
        }
    }

    // ── Vigilancia ──

    /** Al volver la conexión despierta al bajador si faltaba. ConnectivityManager entrega los
     *  avisos en otro hilo: se contesta en el alcance, en Main. */
    private fun vigilar() {
        if (vigia != null) return
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        val nueva = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { alcance.launch { cambioDeRed() } }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                alcance.launch { cambioDeRed() }
            }
        }
        if (runCatching { cm.registerDefaultNetworkCallback(nueva) }.isSuccess) vigia = nueva
        // Por si la conexión llegó ANTES de registrar el vigilante: sin esto, hasta que la red
        // no cambie otra vez, la bajada no salta sola.
        alcance.launch { cambioDeRed() }
    }

    /** Volvió o cambió la conexión: si hay un pedido pendiente y ya se puede, a bajar. */
    internal fun cambioDeRed() {
        val red = EsquiSinConexionCopiaPlano.red(app)
        val ruta = rutaFicha ?: return
        if (EsquiSinConexionLogica.arrancarPendiente(pendiente, bajando, red)) descargar(ruta, urlPdf)
    }

    // ── La descarga en sí ──

    private suspend fun bajar(rutaFicha: String, urlPdf: String?) {
        val en = Idioma.en(app)
        val carpeta = EsquiSinConexionCopia.carpeta(app, id) ?: return
        fase = Fase.Bajando(0, 1, 0L) // el paquete cuenta como el primer fichero
        val paquete = paquete()
        if (paquete == null) {
            fase = Fase.Fallo(EsquiPlano3DTextos.t(en, "No se ha podido preparar la descarga. Prueba con conexión."))
            return
        }
        withContext(Dispatchers.IO) { carpeta.mkdirs() }

        // La lista entera, con su nombre local y si su fallo corta la descarga.
        val piezas = buildList {
            paquete.planos.forEach { p ->
                EsquiSinConexionLogica.fichero(p.ruta)?.let { add(Pieza(p.ruta, it, opcional = false)) }
            }
            add(Pieza(rutaFicha, "ficha.json", opcional = false))
            // Opcional: una estación sin restaurantes sigue bajándose entera.
            add(Pieza(
                "api/movil/esqui/restaurantes?estacion=" +
                    URLEncoder.encode(id, "UTF-8"),
                "restaurantes.json", opcional = true))
        }
        val total = piezas.size + (if (urlPdf != null) 1 else 0)
        var hechos = 0
        var bytes = 0L

        // Lote a lote (8 a la vez): asyncs DENTRO del lote, no se lanza todo junto.
        for (lote in piezas.chunked(8)) {
            if (!alcance.isActive) return
            val resultados = withContext(Dispatchers.IO) {
                lote.map { pieza ->
                    async {
                        bajarPieza(pieza.ruta, File(carpeta, pieza.fichero),
                            siempre = pieza.fichero.endsWith(".json")) to pieza.opcional
                    }
                }.awaitAll()
            }
            if (resultados.any { (peso, opcional) -> peso == null && !opcional }) {
                // Falta un fichero obligatorio: la copia no se da por buena.
                fase = Fase.Fallo(EsquiPlano3DTextos.t(en, "Se ha cortado la descarga. Vuelve a probar con conexión: lo ya bajado no se repite."))
                return
            }
            // Los que no vinieron no suman bytes.
            resultados.forEach { bytes += it.first ?: 0L }
            hechos += lote.size
            fase = Fase.Bajando(hechos, total, bytes)
        }

        // El PDF, si lo hay; su fallo no corta la copia.
        var hayPdf = false
        if (urlPdf != null && urlPdf.startsWith("https://")) {
            hayPdf = withContext(Dispatchers.IO) {
                pedirFuera(urlPdf)?.takeIf { it.size > 1000 }?.let {
                    runCatching { File(carpeta, "plano.pdf").writeBytes(it) }.isSuccess
                } == true
            }
            hechos++
        }

        // El estado se escribe al final: es la prueba de que la copia está entera.
        val ocupado = withContext(Dispatchers.IO) { EsquiSinConexionCopia.bytes(carpeta) }
        val estado = EsquiSinConexionLogica.EstadoEstacion(id, paquete.version, ocupado,
            System.currentTimeMillis(), hayPdf)
        withContext(Dispatchers.IO) {
            runCatching {
                File(carpeta, "estado.json").writeText(EsquiSinConexionLogica.escribirEstadoEstacion(estado))
            }
        }
        fase = Fase.Lista(ocupado)
    }

    /** Un fichero de la copia. Los que ya están (salvo los JSON) se saltan: así se RETOMA lo
     *  parado o lo cortado sin pedir lo que ya se tiene. null = no se bajó; si no, el peso. */
    internal fun bajarPieza(ruta: String, destino: File, siempre: Boolean): Long? {
        if (!siempre && destino.isFile && destino.length() > 0) return destino.length()
        val bytes = pedir(app, ruta) ?: return null
        return runCatching {
            destino.parentFile?.mkdirs()
            destino.writeBytes(bytes)
            bytes.size.toLong()
        }.getOrNull()
    }

    /** Un fichero de la copia: de dónde sale en el servidor y en qué fichero local cae. */
    private data class Pieza(val ruta: String, val fichero: String, val opcional: Boolean)
}

/** Tarjeta de descarga sin conexión de la estación: botón, progreso, estado descargado y sus diálogos. */
@Composable
fun EsquiSinConexionTarjeta(
    d: EsquiSinConexionEstacion,
    rutaFicha: String,
    rutaPlano: String?,
    hayWifi: Boolean = true
) {
    val context = LocalContext.current
    val en = Idioma.en(context)
    var preguntandoDatos by remember { mutableStateOf(false) }
    var sinConexion by remember { mutableStateOf(false) }
    var confirmandoBorrado by remember { mutableStateOf(false) }
    // The three remembered states come before this return, so their slots stay in place and keep
    // their values if ofrecida toggles.
    if (!d.ofrecida) return

    val azul = colorHex("#1E7FD8")
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (val f = d.fase) {
            // A failure shows the same button as Nada so the download can be retried, with the
            // error text underneath.
            EsquiSinConexionEstacion.Fase.Nada, is EsquiSinConexionEstacion.Fase.Fallo -> {
                BotonCristal(
                    translate(en, "Descargar para usar sin conexión"),
                    Icons.Filled.Download
                ) {
                    when (d.alPulsar(rutaFicha, rutaPlano)) {
                        // BAJAR needs no dialog here; only the other two outcomes open one.
                        EsquiSinConexionLogica.AlPulsar.BAJAR -> Unit
                        EsquiSinConexionLogica.AlPulsar.PREGUNTAR_DATOS -> preguntandoDatos = true
                        EsquiSinConexionLogica.AlPulsar.SIN_CONEXION -> sinConexion = true
                    }
                }
                Text(EsquiSinConexionLogica.textoAntes(d.estimado, hayWifi, en),
                    color = Tinta.grisTexto, fontSize = 13.sp)
                if (f is EsquiSinConexionEstacion.Fase.Fallo) {
                    Text(f.texto, color = Tinta.mal, fontSize = 13.sp)
                }
            }
            EsquiSinConexionEstacion.Fase.Pendiente -> {
                // Aviso de pendiente y, a la derecha, Cancelar en azul.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Tinta.tarjeta)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(Icons.Filled.Wifi, null, Modifier.size(20.dp), tint = azul)
                    Text(translate(en, "Pendiente · se descargará con wifi"),
                        Modifier.weight(1f), color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(translate(en, "Cancelar"), Modifier.clickable { d.cancelarPendiente() },
                        color = azul, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(EsquiSinConexionLogica.textoAntes(d.estimado, hayWifi, en),
                    color = Tinta.grisTexto, fontSize = 13.sp)
            }
            is EsquiSinConexionEstacion.Fase.Bajando -> {
                // Progreso y, a la DERECHA, Cancelar en azul para cancelar la descarga.
                Row(
                    Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    LinearProgressIndicator(
                        progress = { f.hechos.toFloat() / maxOf(1, f.total) },
                        modifier = Modifier.weight(1f),
                        color = azul
                    )
                    Text(translate(en, "Cancelar"), Modifier.clickable { d.cancelar() },
                        color = azul, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // Rounded to the nearest whole percent, e.g. 1 of 3 is 33.3 → 33.
                val pct = Math.round(f.hechos.toDouble() / maxOf(1, f.total) * 100).toInt()
                // Without an estimate the suffix is empty and the line ends after the downloaded
                // size.
                val deTotal = d.estimado?.let {
                    String.format(Locale.ROOT, translate(en, " de %s"), EsquiSinConexionLogica.texto(it, en))
                } ?: ""
                // "%%" prints a literal percent sign; Locale.ROOT keeps the digits ASCII whatever
                // the device locale.
                Text(String.format(Locale.ROOT, translate(en, "Descargando… %d %% · %s%s"), pct, EsquiSinConexionLogica.texto(f.bytes, en), deTotal),
                    color = Tinta.grisTexto, fontSize = 13.sp)
            }
            is EsquiSinConexionEstacion.Fase.Lista -> {
                // Marca verde, tamaño descargado y Borrar.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Tinta.tarjeta)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp), tint = Tinta.bien)
                    Text(String.format(Locale.ROOT, translate(en, "Descargado · %s"), EsquiSinConexionLogica.texto(f.bytes, en)),
                        Modifier.weight(1f),
                        color = Tinta.negro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // Only opens the confirmation; the deletion itself happens in the dialog.
                    Text(translate(en, "Borrar"), Modifier.clickable { confirmandoBorrado = true },
                        color = Tinta.mal, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(EsquiSinConexionLogica.textoDescargado(hayWifi, en),
                    color = Tinta.grisTexto, fontSize = 13.sp)
            }
        }
    }

    if (preguntandoDatos) {
        AlertDialog(
            onDismissRequest = { preguntandoDatos = false },
            title = { Text(translate(en, "Descargar con datos móviles")) },
            text = { Text(EsquiSinConexionLogica.textoAvisoDatos(d.estimado, en)) },
            confirmButton = {
                TextButton(onClick = { preguntandoDatos = false; d.descargar(rutaFicha, rutaPlano) }) {
                    Text(translate(en, "Descargar ahora"))
                }
            },
            dismissButton = {
                TextButton(onClick = { preguntandoDatos = false; d.masTardeConWifi(rutaFicha, rutaPlano) }) { Text(translate(en, "Más tarde con wifi")) }
            }
        )
    }

    if (sinConexion) {
        AlertDialog(
            onDismissRequest = { sinConexion = false },
            title = { Text(translate(en, "Sin conexión")) },
            text = { Text(translate(en, "Conéctate a internet para descargar la estación.")) },
            confirmButton = {
                TextButton(onClick = { sinConexion = false }) { Text(translate(en, "Aceptar")) }
            }
        )
    }

    if (confirmandoBorrado) {
        AlertDialog(
            onDismissRequest = { confirmandoBorrado = false },
            title = { Text(translate(en, "¿Borrar la estación del móvil?")) },
            text = { Text(translate(en, "Sin cobertura, el plano no se verá hasta que la vuelvas a descargar.")) },
            confirmButton = {
                TextButton(onClick = { confirmandoBorrado = false; d.borrar() }) {
                    Text(translate(en, "Borrar"), color = Tinta.mal)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmandoBorrado = false }) { Text(translate(en, "Cancelar")) }
            }
        )
    }
}

private fun translate(en: Boolean, texto: String): String = EsquiPlano3DTextos.t(en, texto)

/** Visor del PDF descargado: páginas una debajo de otra, con zoom y desplazamiento por pellizco. */
@Composable
fun EsquiSinConexionVisorPdf(pdf: File, cerrar: () -> Unit) {
    val context = LocalContext.current
    val en = Idioma.en(context)
    // Null means still rendering, an empty list means failure, and anything else is the pages;
    // rendering restarts when pdf changes.
    val paginas by produceState<List<Bitmap>?>(null, pdf) {
        // Renderiza las páginas del PDF a bitmaps fuera del hilo principal.
        value = withContext(Dispatchers.IO) {
            try {
                ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                    PdfRenderer(fd).use { renderer ->
                        val ancho = context.resources.displayMetrics.widthPixels
                        (0 until renderer.pageCount).map { n ->
                            renderer.openPage(n).use { pagina ->
                                val alto = ancho * pagina.height / pagina.width
                                // Every page is kept in memory as a full-width bitmap of 4 bytes
                                // per pixel, e.g. 1080×1397×4 ≈ 6 MB per page.
                                val bitmap = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
                                // A new ARGB_8888 bitmap starts fully transparent, so it is filled
                                // with white first; otherwise a page without its own background
                                // would show the snow backdrop through it.
                                bitmap.eraseColor(Color.WHITE)
                                pagina.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                bitmap
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                emptyList()
            }
        }
    }
    var escala by remember { mutableFloatStateOf(1f) }
    var px by remember { mutableFloatStateOf(0f) }
    var py by remember { mutableFloatStateOf(0f) }
    val estadoGestos = rememberTransformableState { zoom, desplazamiento, _ ->
        escala = (escala * zoom).coerceIn(1f, 6f)
        // The pan offset accumulates only while zoomed; returning to 1× recentres the pages.
        if (escala == 1f) { px = 0f; py = 0f } else { px += desplazamiento.x; py += desplazamiento.y }
    }
    FondoNieve {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(EsquiPlano3DTextos.t(en, "Plano de pistas"), Modifier.weight(1f), color = Tinta.negro,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = cerrar) {
                    Text(EsquiPlano3DTextos.t(en, "Cerrar"), color = colorHex("#1E7FD8"),
                        fontWeight = FontWeight.SemiBold)
                }
            }
            when {
                paginas == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = colorHex("#1E7FD8"))
                }
                // The !! holds because the null case is handled above; a delegated property cannot
                // be smart-cast.
                paginas!!.isEmpty() -> Text(EsquiPlano3DTextos.t(en, "No he podido abrir el PDF."),
                    Modifier.padding(20.dp), color = Tinta.grisTexto)
                else -> LazyColumn(
                    Modifier.fillMaxSize()
                        .transformable(state = estadoGestos)
                        .graphicsLayer(
                            scaleX = escala, scaleY = escala,
                            translationX = px, translationY = py
                        ),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(paginas!!) { pagina ->
                        Image(pagina.asImageBitmap(), null, Modifier.fillMaxWidth())
                    }
                    // Leaves space below the last page so it can scroll clear of the bottom edge.
                    item { Spacer(Modifier.height(20.dp)) }
                }
            }
        }
    }
}
