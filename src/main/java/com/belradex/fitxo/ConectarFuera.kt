package com.belradex.fitxo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/*
  Conectar un servicio externo (Fitbit, Strava, la báscula Withings) abriendo su página de permiso
  en una pestaña del sistema (Custom Tabs). La pestaña vuelve con fitos://conectar/<servicio> y el
  código se canjea contra el backend.
*/
object ConectarFuera {
    sealed interface Vuelta {
        data object Conectada : Vuelta
        data object Cancelada : Vuelta
        data class Fallo(val texto: String) : Vuelta
    }

    // Canal de una vuelta en curso: alAbrir lo completa al volver con fitos://, y alVolver lo da
    // por cancelado si el usuario volvió a la app sin el enlace.
    @Volatile private var esperando: CompletableDeferred<Vuelta>? = null

    // Pasos intercambiables: pedir la URL, abrir la pestaña y canjear el código.
    internal var pedirUrl: suspend (String) -> JsonObject = { p ->
        Red.get("api/movil/conectar?p=$p")
    }
    internal var abrir: (Context, String) -> Unit = { c, u -> abrirPestana(c, u) }
    internal var canjear: suspend (JsonObject) -> JsonObject = { body ->
        Red.post("api/movil/conectar", body)
    }

    // Lee el enlace con que vuelve la pestaña (fitos://conectar/<servicio>?code=..&state=..).
    // Devuelve el servicio y los parámetros; cualquier otra cosa, null.
    fun leerEnlace(u: String?): Enlace? {
        val bruto = u?.trim() ?: return null
        val uri = try { URI(bruto) } catch (e: Throwable) { return null }
        if (uri.scheme?.lowercase() != "fitos") return null
        if (uri.host?.lowercase() != "conectar") return null
        // path solo con el nombre del servicio, una sola parte.
        val p = uri.rawPath.orEmpty().trim('/')
        if (p.isEmpty() || p.contains('/')) return null

        val params = mutableMapOf<String, String>()
        (uri.rawQuery ?: "").split('&').filter { it.contains('=') }.forEach { par ->
            val (nombre, valor) = par.split('=', limit = 2)
            params[nombre] = try { URLDecoder.decode(valor, "UTF-8") } catch (e: Throwable) { valor }
        }
        return Enlace(p, params)
    }

    // Cuerpo del canje: el code con su state o, si no lo hay, el error.
    fun cuerpo(e: Enlace): JsonObject {
        val code = e.q["code"]?.takeIf { it.isNotEmpty() }
        return if (code != null) {
            Red.obj("p" to e.p, "code" to code, "state" to (e.q["state"] ?: ""))
        } else {
            Red.obj("p" to e.p, "error" to (e.q["error"]?.takeIf { it.isNotEmpty() } ?: "sin_codigo"))
        }
    }

    // Hay un intento de conexión esperando su vuelta.
    internal fun esperaVuelta(): Boolean = esperando?.let { !it.isCompleted } == true

    // Pide la URL de permiso, abre la pestaña y espera a que vuelva.
    suspend fun conectar(c: Context, p: String): Vuelta {
        val en = Idioma.en(c)
        var pendiente: CompletableDeferred<Vuelta>? = null
        try {
            val salida = try { pedirUrl(p) }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) {
                    return Vuelta.Fallo(e.message ?: if (en) "Couldn't start the connection." else "No he podido empezar la conexión.")
                }
            val url = salida.s("url")
                ?: return Vuelta.Fallo(if (en) "Couldn't start the connection. Try again." else "No he podido empezar la conexión. Vuelve a intentarlo.")
            // Un intento anterior que siguiera esperando se da por cancelado antes de registrar el nuevo.
            esperando?.complete(Vuelta.Cancelada)
            val dd = CompletableDeferred<Vuelta>()
            pendiente = dd
            esperando = dd
            try { abrir(c, url) } catch (e: Throwable) {
                esperando = null
                return Vuelta.Fallo(if (en) "Couldn't open the permission page." else "No he podido abrir la página del permiso.")
            }
            return dd.await()
        } finally {
            // Se suelta al terminar, también si se cancela, salvo que ya lo haya sustituido otro intento.
            pendiente?.let { mio -> if (esperando === mio) esperando = null }
        }
    }

    // Pestaña del sistema (Custom Tabs) con la barra del color de la app.
    fun abrirPestana(c: Context, url: String) {
        val tema = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(Tinta.papel.toArgb())
            .build()
        val pestana = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setDefaultColorSchemeParams(tema)
            .build()
        // Sin una Activity, el Intent necesita NEW_TASK.
        if (c !is Activity) pestana.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        pestana.launchUrl(c, Uri.parse(url))
    }

    // La Activity se abre con fitos://conectar: se consume el enlace y se canjea en segundo plano.
    // Si nadie espera la vuelta, se avisa con un toast.
    fun alAbrir(i: Intent?): Boolean {
        val enlace = leerEnlace(i?.data?.toString()) ?: return false
        i?.data = null
        volviendo = true
        ambitoApp.launch {
            val v = terminar(enlace)
            volviendo = false
            val mio = esperando
            if (mio != null && !mio.isCompleted) mio.complete(v) else avisar(enlace.p, v)
        }
        return true
    }

    // Al volver a la app sin enlace: si tras 700 ms no ha llegado ninguna vuelta, el intento se da
    // por cancelado.
    fun alVolver() {
        val mio = esperando ?: return
        if (mio.isCompleted) return
        ambitoApp.launch(Dispatchers.Main) {
            delay(700)
            if (!volviendo && esperando === mio && !mio.isCompleted) mio.complete(Vuelta.Cancelada)
        }
    }

    @Volatile private var volviendo = false

    suspend fun terminar(e: Enlace): Vuelta = try {
        val salida = canjear(cuerpo(e))
        salida.s("error")?.let { Vuelta.Fallo(it) } ?: Vuelta.Conectada
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Vuelta.Fallo(e.message ?: "Error")
    }

    // Aviso con toast del resultado cuando nadie recoge la vuelta.
    private fun avisar(p: String, v: Vuelta) {
        val c = runCatching { Red.contexto }.getOrNull() ?: return
        val en = Idioma.en(c)
        val texto = when (v) {
            Vuelta.Conectada -> textoConectado(p, en)
            is Vuelta.Fallo -> v.texto
            Vuelta.Cancelada -> return
        }
        // El toast se muestra en el hilo principal.
        Handler(Looper.getMainLooper()).post {
            runCatching { Toast.makeText(c, texto, Toast.LENGTH_LONG).show() }
        }
    }

    // Nombre legible de cada servicio.
    fun nombre(p: String, en: Boolean): String = when (p) {
        "withings" -> if (en) "your Withings scale" else "la báscula Withings"
        "strava" -> "Strava"
        "fitbit" -> "Fitbit"
        else -> p.replaceFirstChar { it.uppercase() }
    }

    // Aviso de conexión hecha con el nombre del servicio, en los dos idiomas.
    fun textoConectado(p: String, en: Boolean): String =
        if (en) "Connected: ${nombre(p, true)}. Your data will start coming in within a few minutes."
        else "Conectado: ${nombre(p, false)}. Tus datos van llegando en unos minutos."

    data class Enlace(val p: String, val q: Map<String, String>)
}

/*
 * Waits on a progress screen while a service link is either finished from the service's reply or
 * started, then leaves or explains why it failed. A launched effect picks the path from the
 * route's parameters. Its result either sends the user back or stores an error text. That state is
 * what makes the alert dialog appear.
 */

/**
 * Pantalla de paso para conectar un servicio: si la ruta trae la vuelta del servicio
 * (`code` o `error`) la termina; si no, abre el permiso. Al acabar vuelve atrás, y si
 * falla muestra el motivo.
 */
@Composable
fun PantallaConectar(ruta: String, nav: Navegador) {
    val c = LocalContext.current
    val en = Idioma.en(c)
    // The service key is the text after the prefix, cut at the query or the next slash, e.g.
    // "/conectar/x?code=1" gives "x".
    val p = ruta.removePrefix("/conectar/").substringBefore('?').substringBefore('/')
    var fallo by remember { mutableStateOf<String?>(null) }

    // Keyed on the route, so it runs once per route and not on every recomposition.
    LaunchedEffect(ruta) {
        val params = parametrosRuta(ruta)
        // Either key means the service has already answered, even with an error, so the link is
        // finished instead of reopening the permission page.
        val vuelta = if (params["code"] != null || params["error"] != null)
            ConectarFuera.terminar(ConectarFuera.Enlace(p, params))
        else
            ConectarFuera.conectar(c, p)
        // Only a failure keeps this screen open: its text goes into state, which shows the dialog
        // below.
        when (vuelta) {
            ConectarFuera.Vuelta.Conectada -> {
                // A toast that throws is ignored, so going back still happens.
                runCatching {
                    Toast.makeText(c, ConectarFuera.textoConectado(p, en), Toast.LENGTH_LONG).show()
                }
                nav.atras()
            }
            ConectarFuera.Vuelta.Cancelada -> nav.atras()
            is ConectarFuera.Vuelta.Fallo -> fallo = vuelta.texto
        }
    }

    FondoFitXO {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = Tinta.Turquesa)
            // The service name follows the same language as the rest of the sentence.
            Text(
                if (en) "Opening the permission page of ${ConectarFuera.nombre(p, true)}…"
                else "Abriendo el permiso de ${ConectarFuera.nombre(p, false)}…",
                color = Tinta.GrisTexto,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    // Both ways out clear the error before going back, so the dialog is not composed again.
    fallo?.let { texto ->
        AlertDialog(
            onDismissRequest = { fallo = null; nav.atras() },
            confirmButton = {
                TextButton(onClick = { fallo = null; nav.atras() }) {
                    Text(if (en) "OK" else "Vale")
                }
            },
            title = { Text(if (en) "Couldn't connect" else "No se ha podido conectar") },
            text = { Text(texto) },
        )
    }
}
