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
import androidx.compose.ui.graphics.toArgb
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
