/*
 * Turns a route or link string into a DestinoRutaPA decision and then acts on it. destino
 * classifies one step, using camino, parametros, alias, proveedorDeConexion and esPublica.
 * resolver repeats destino, following Otra redirects, until it gets a screen path for the caller
 * or hands a non-screen destination to a callback. hacer carries out those destinations: external
 * intents, the share sheet, sign-out, a stored progress page, or network work launched on a
 * main-dispatcher scope. alAbrir puts incoming fitos deep links into AvisosPush.rutaPendiente and
 * clears the intent's data.
 */
package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Rutas del servidor → la app nativa. Lo que es una pantalla de la app se
 * abre dentro; lo demás se abre fuera, se comparte, se descarga o se conecta.
 */
object RutasApp {

    val PORTADAS: Set<String> = setOf("/", "/salud", "/comida", "/entrenar", "/progreso", "/amigos")

    /**
     * Launched blocks start on the main dispatcher, which is where their Toast and startActivity
     * calls run. The SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** La ruta sin la query. */
    fun camino(r: String): String = r.substringBefore("?")

    /** Query de la ruta, con los valores decodificados (o crudos si no se pueden decodificar). */
    fun parametros(r: String): Map<String, String> {
        // A route with no "?" gives an empty map, even when it has a fragment.
        if (!r.contains("?")) return emptyMap()
        // Empty pieces from "&&" or a trailing "&" are dropped. associate keeps the last value of
        // a repeated key, so "a=1&b&a=2" gives {a=2, b=""}.
        return r.substringAfter("?").split("&").filter { it.isNotEmpty() }.associate { par ->
            val l = par.split("=", limit = 2)
            // Only the first "=" splits, so "x=a=b" gives x → "a=b".
            l[0] to if (l.size == 2)
                // URLDecoder turns "+" into a space and throws on a malformed % escape. In that
                // case the raw value is kept.
                runCatching { URLDecoder.decode(l[1], "UTF-8") }.getOrDefault(l[1])
            else ""
        }
    }

    /** Páginas públicas del servidor: se abren en el navegador. */
    fun esPublica(c: String): Boolean =
        c == "/privacidad" || c == "/terminos" || c == "/novedades" ||
            c.startsWith("/directo/") || c.startsWith("/invitacion/") ||
            c.startsWith("/oauth/") || c.startsWith("/.well-known/")

    /** El proveedor de una ruta de conexión, o null si no lo es. */
    fun proveedorDeConexion(c: String): String? {
        // Accepts exactly one non-empty path segment. "garmin" passes, while "" and "a/b" give
        // null.
        fun uno(s: String): String? = if (s.isEmpty() || s.contains("/")) null else s
        if (c.startsWith("/conectar/")) return uno(c.removePrefix("/conectar/"))
        if (c == "/api/strava/connect") return "strava"
        if (c == "/api/withings/connect") return "withings"
        // For example, "/api/wear/garmin/connect" gives "garmin".
        if (c.startsWith("/api/wear/") && c.endsWith("/connect")) {
            return uno(c.removePrefix("/api/wear/").removeSuffix("/connect"))
        }
        return null
    }

    /** Rutas antiguas o de la web con su equivalente en la app; null si no hay. */
    fun alias(r: String): String? {
        val c = camino(r)
        // Keeps the query with its leading "?", so the aliases below can append it unchanged.
        val q = if (r.contains("?")) "?" + r.substringAfter("?") else ""
        when (c) {
            "/ajustes/invitaciones" -> return "/ajustes/perfil"
            "/soporte" -> return "/avisos"
            "/ajustes/integraciones", "/ajustes/gpt" -> return "/ajustes/ia$q"
            "/subir-demo", "/onboarding", "/entrar" -> return "/"
            "/grupo" -> return "/progreso/grupo"
            "/comida/nutrientes" -> return "/progreso/nutricion" + q.ifEmpty { "?dias=7" }
        }
        if (c == "/admin" || c.startsWith("/admin/") || c == "/demo" || c.startsWith("/demo/")) return "/"
        if (c.startsWith("/ajustes/gimnasio")) {
            // The prefix is removed from the full route, so the subpath and query carry over.
            // "/ajustes/gimnasio/rutinas?x=1" becomes "/entrenar/gimnasio/rutinas?x=1".
            return "/entrenar/gimnasio" + r.removePrefix("/ajustes/gimnasio")
        }
        if (c.startsWith("/entrenar/deporte/")) {
            // Only a single trailing segment is accepted, and any query is dropped.
            // "/entrenar/deporte/bici" becomes "/entrenar/deporte?d=bici".
            val deporte = c.removePrefix("/entrenar/deporte/").takeIf { it.isNotEmpty() && !it.contains("/") }
            if (deporte != null) return "/entrenar/deporte?d=$deporte"
        }
        // Chains with the rule above across two resolver steps. "/entrenar/deporte/esqui" →
        // "/entrenar/deporte?d=esqui" → "/entrenar/esqui".
        if (c == "/entrenar/deporte" && parametros(r)["d"] == "esqui") return "/entrenar/esqui"
        if (c.startsWith("/amigo/")) {
            val codigo = c.removePrefix("/amigo/").takeIf { it.isNotEmpty() && !it.contains("/") }
            if (codigo != null) return "/progreso/amigos/codigo/$codigo"
        }
        return null
    }

    /** A dónde lleva una ruta o un enlace (un solo paso: [DestinoRutaPA.Otra] hay que volver a resolverla). */
    fun destino(original: String, servidor: String = BuildConfig.SERVIDOR): DestinoRutaPA {
        var r = original.trim()
        if (r.isEmpty()) return DestinoRutaPA.Nada
        // Paths starting with "/" are never treated as having a scheme (see the check below). The
        // scheme is lowercased, so "HTTPS:" and "https:" match alike.
        val esquema = Regex("^([A-Za-z][A-Za-z0-9+.-]*):").find(r)?.groupValues?.get(1)?.lowercase(Locale.ROOT)
        if (!r.startsWith("/") && esquema != null) {
            if (esquema == "fitos") return DestinoRutaPA.Otra(rutaDeEnlace(r))
            if (esquema != "http" && esquema != "https") return DestinoRutaPA.Fuera(r)
            // A link that java.net.URI cannot parse is sent outside the app as it stands.
            val uri = runCatching { URI(r) }.getOrNull() ?: return DestinoRutaPA.Fuera(r)
            val nuestro = runCatching { URI(servidor).host?.lowercase(Locale.ROOT) }.getOrNull()
            val host = uri.host?.lowercase(Locale.ROOT) ?: ""
            // Solo los enlaces a nuestro propio servidor se abren dentro de la app.
            if (nuestro != null && (host == nuestro || host == "www." + nuestro)) {
                // rawPath keeps percent-escapes encoded, so later string checks see the encoded
                // form.
                val c = uri.rawPath.orEmpty().ifEmpty { "/" }
                if (c == "/app") return DestinoRutaPA.Compartir(r)
                val p = proveedorDeConexion(c)
                if (p != null) {
                    // Connection links on our host are rewritten to /conectar/<provider>, keeping
                    // the query but dropping any fragment.
                    return DestinoRutaPA.Otra("/conectar/" + p + (uri.rawQuery?.let { "?$it" } ?: ""))
                }
                if (esPublica(c)) return DestinoRutaPA.Fuera(r)
                return DestinoRutaPA.Otra(
                    c + (uri.rawQuery?.let { "?$it" } ?: "") + (uri.rawFragment?.let { "#$it" } ?: ""),
                )
            }
            return DestinoRutaPA.Fuera(r)
        }
        // Bare relative routes get a leading slash, so "salud" is treated as "/salud".
        if (!r.startsWith("/")) r = "/$r"
        if (r.contains("#")) {
            val ancla = r.substringAfter("#")
            r = r.substringBefore("#").ifEmpty { "/" }
            // The fragment is discarded. The only one with meaning is "#bloqueo" on /ajustes,
            // which selects that settings screen.
            if (ancla == "bloqueo" && camino(r) == "/ajustes") r = "/ajustes/bloqueo"
        }
        // Aliases are checked before every other rule and come back as Otra, so resolver runs the
        // new route through destino again.
        alias(r)?.let { return DestinoRutaPA.Otra(it) }
        val c = camino(r)
        if (c == "/app") return DestinoRutaPA.Compartir(servidor.trimEnd('/') + "/app")
        val p = proveedorDeConexion(c)
        if (p != null) {
            // /conectar/<provider> is itself a screen. The API and /api/wear/ connection routes
            // are rewritten to it with their query.
            if (c.startsWith("/conectar/")) return DestinoRutaPA.Pantalla(r)
            return DestinoRutaPA.Otra("/conectar/" + p + if (r.contains("?")) "?" + r.substringAfter("?") else "")
        }
        // Any remaining /api/ route is downloaded and opened as a file rather than shown.
        if (c.startsWith("/api/")) return DestinoRutaPA.Documento(r)
        if (c == "/login" || c.startsWith("/login/")) return DestinoRutaPA.Salir
        // Public pages open in the browser at the server's full URL. For example, "/terminos"
        // becomes "<server>/terminos".
        if (esPublica(c)) return DestinoRutaPA.Fuera(servidor.trimEnd('/') + r)
        if ((r.startsWith("/entrenar?") || r.startsWith("/entrenar/gym")) && r.contains("vista=historial")) {
            return DestinoRutaPA.Pantalla("/entrenar/historial")
        }
        if (r.startsWith("/progreso?vista=amigos")) return DestinoRutaPA.Pantalla("/amigos")
        if (r.startsWith("/progreso?vista=cuerpo")) return DestinoRutaPA.Progreso("cuerpo")
        if (r.startsWith("/progreso?vista=correr")) return DestinoRutaPA.Progreso("correr")
        if (c == "/cuerpo/anadir") return DestinoRutaPA.Progreso("cuerpo")
        // These screens with a query or fragment collapse to the bare path. "/amigos?x=1" gives
        // Pantalla("/amigos").
        if (c in setOf("/entrenar", "/amigos", "/") && r != c) return DestinoRutaPA.Pantalla(c)
        // A /salud route with a query keeps it only when paginaDeRutaSalud returns non-null for
        // it.
        if (c == "/salud" && r != c && paginaDeRutaSalud(r) == null) return DestinoRutaPA.Pantalla("/salud")
        return DestinoRutaPA.Pantalla(r)
    }

    /** fitos://algo → /algo */
    fun rutaDeEnlace(u: String): String {
        val s = "/" + u.substringAfter("://", "").trimStart('/')
        return if (s != "/") s else "/"
    }

    /** La ruta resuelta en la propia app, o null. Los destinos que no son
     *  una pantalla (web fuera, compartir, salir, progreso…) se pasan a [hacer]. */
    fun resolver(
        original: String,
        servidor: String = BuildConfig.SERVIDOR,
        hacer: (DestinoRutaPA) -> Unit = {},
    ): String? {
        // Tope de saltos: si las rutas se desviaran en un bucle (Otra → Otra)
        // no tiene que colgar la app.
        var actual = original
        // Each pass resolves one step. After six Otra redirects the loop ends with null, and hacer
        // is never called.
        repeat(6) {
            when (val d = destino(actual, servidor)) {
                is DestinoRutaPA.Otra -> actual = d.ruta
                is DestinoRutaPA.Pantalla -> return d.ruta
                is DestinoRutaPA.Progreso -> { hacer(d); return "/progreso" }
                // An empty route resolves to nothing, and hacer is not called.
                DestinoRutaPA.Nada -> return null
                else -> { hacer(d); return null }
            }
        }
        return null
    }

    fun abrir(c: Context, original: String, pantalla: (String) -> Unit) {
        // pantalla is called only when the route resolved to a screen inside the app.
        resolver(original, hacer = { d -> hacer(c, d) })?.let { pantalla(it) }
    }

    fun alAbrir(i: Intent?) {
        val uri: Uri = i?.data ?: return
        // Only the fitos scheme is accepted here; http(s) intent data is ignored.
        if (uri.scheme?.lowercase() != "fitos") return
        AvisosPush.rutaPendiente.value = uri.toString()
        // Clears the data once it has been queued in rutaPendiente, so the same intent does not
        // carry the link any further.
        i.data = null
    }

    private fun hacer(c: Context, d: DestinoRutaPA) { when (d) {
            is DestinoRutaPA.Fuera -> verFuera(c, d.url)
            is DestinoRutaPA.Compartir -> compartirPA(c, d.url)
            DestinoRutaPA.Salir -> Sesion.salir(c)
            is DestinoRutaPA.Progreso ->
                c.getSharedPreferences("fitxo", Context.MODE_PRIVATE).edit()
                    .putString("progreso.pagina", d.pagina).apply()
            is DestinoRutaPA.Documento -> alcance.launch { abrirDocumento(c, d.ruta) }
            is DestinoRutaPA.Conectar -> alcance.launch {
                try {
                    // The provider is passed through codPA before it goes into the query. A
                    // response without "url" does nothing.
                    val r = Red.get("api/movil/conectar?p=" + codPA(d.p))
                    r.s("url")?.let { verFuera(c, it) }
                } catch (e: Exception) {
                    // The exception's own message is preferred, and the translated text is only a
                    // fallback.
                    aviso(c, e.message ?: tr(c, "No se puede conectar ahora.", "Can't connect right now."))
                }
            }
            is DestinoRutaPA.VueltaConexion -> alcance.launch {
                try {
                    // Forwards the OAuth-style code, state and error values taken from the return
                    // route's query.
                    val r = Red.post("api/movil/conectar", Red.obj(
                        "p" to d.p, "code" to d.q["code"],
                        "state" to d.q["state"], "error" to d.q["error"],
                    ))
                    // The server's "error" field, when present, replaces the success text.
                    aviso(c, r.s("error") ?: tr(c, "Conectado.", "Connected."))
                } catch (e: Exception) {
                    aviso(c, e.message ?: tr(c, "No se ha podido conectar.", "Couldn't connect."))
                }
            }
            else -> Unit
        }
    }

    fun verFuera(c: Context, url: String) {
        // startActivity throws when no app handles the URI. The failure is caught here and
        // reported as a toast.
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context.
            c.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure {
            aviso(c, tr(c, "No hay ninguna app para abrir esto.", "There's no app to open this."))
        }
    }

    private fun tr(c: Context, es: String, en: String): String = if (Idioma.en(c)) en else es

    private fun aviso(c: Context, t: String) {
        // A toast that fails to show is ignored and never interrupts the caller.
        runCatching { Toast.makeText(c, t, Toast.LENGTH_LONG).show() }
    }

    /** Descarga el documento y lo abre con otra app (o lo comparte si ninguna lo abre). */
    private suspend fun abrirDocumento(c: Context, ruta: String) {
        // Shown before the download starts, since Red.bajar may take a while.
        aviso(c, tr(c, "Preparando…", "Preparing…"))
        try {
            val (bytes, tipo) = Red.bajar(ruta.trimStart('/'))
            // Content-Type parameters are stripped, so "application/pdf; charset=x" becomes
            // "application/pdf". A missing or blank type falls back to octet-stream.
            val mime = tipo?.substringBefore(";")?.trim()?.takeIf { it.isNotEmpty() }
                ?: "application/octet-stream"
            // Types that MimeTypeMap does not know get the extension "bin".
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"
            val dir = File(c.cacheDir, "fotos").apply { mkdirs() }
            // A millisecond timestamp gives each download its own file name in the cache
            // directory.
            val f = File(dir, "documento-${System.currentTimeMillis()}.$ext").apply { writeBytes(bytes) }
            // getUriForFile throws if this directory is not among the provider's configured paths.
            // The catch below then shows the error.
            val uri = FileProvider.getUriForFile(c, "${c.packageName}.archivos", f)
            val ver = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // When no app can view the type, a share chooser with the same content URI is offered
            // instead.
            runCatching { c.startActivity(ver) }.onFailure {
                val compartir = Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // This fallback start is not wrapped, so a failure here goes to the outer catch.
                c.startActivity(
                    Intent.createChooser(compartir, null)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            }
        } catch (e: Exception) {
            aviso(c, e.message ?: tr(c, "No he podido abrirlo.", "Couldn't open it."))
        }
    }
}

/** Comparte un enlace (p. ej. el de la app) con la hoja del sistema. */
fun compartirPA(c: Context, url: String) {
    runCatching {
        val i = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        // The chooser title follows the app language. NEW_TASK is set because c may not be an
        // Activity.
        c.startActivity(Intent.createChooser(i, if (Idioma.en(c)) "Share" else "Compartir").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
