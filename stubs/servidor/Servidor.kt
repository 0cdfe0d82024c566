// Servidor de prueba de FitXO: hace de backend (api/movil/...) para la app en los tests y en el
// arranque. JDK HttpServer en 127.0.0.1, JSON con kotlinx.serialization, estado en memoria que
// parte de semilla.json. Cada área monta sus llamadas en su propio fichero (ver `areas`).
package com.belradex.fitxo.servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Una petición tal como llegó (se guardan todas, también las rechazadas). */
class Recibida(
    val metodo: String, val camino: String, val consulta: Map<String, String>,
    val cabeceras: Map<String, String>, val cuerpo: String,
) {
    val json: JsonObject by lazy { runCatching { Json.parseToJsonElement(cuerpo).jsonObject }.getOrDefault(JsonObject(emptyMap())) }
    fun cabecera(nombre: String): String? = cabeceras[nombre]
    override fun toString() = "$metodo /$camino"
}

/** Lo que ve un manejador: la petición, el usuario de la sesión y lo que sobra tras una ruta con `*`. */
class Peticion(val r: Recibida, val usuario: Usuario?, val resto: String) {
    val json get() = r.json
    val en get() = r.cabecera("X-FitOS-Idioma-App") == "en"
    fun s(k: String): String? = (json[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    fun q(k: String): String? = r.consulta[k]
    /** El usuario de la sesión (las rutas con sesión ya lo traen). */
    val yo: Usuario get() = usuario!!
}

class Respuesta(val codigo: Int, val cuerpo: ByteArray, val tipo: String = "application/json; charset=utf-8")

fun ok(j: JsonObject = JsonObject(emptyMap()), codigo: Int = 200) = Respuesta(codigo, j.toString().toByteArray())
fun ok(vararg pares: Pair<String, Any?>) = ok(obj(*pares))
fun fallo(codigo: Int, error: String, vararg mas: Pair<String, Any?>) = ok(obj("error" to error, *mas), codigo)

/** Objeto JSON de pares; los null no se ponen. */
fun obj(vararg pares: Pair<String, Any?>): JsonObject = buildJsonObject {
    for ((k, v) in pares) when (v) {
        null -> {}
        is JsonElement -> put(k, v)
        is Number -> put(k, v)
        is Boolean -> put(k, v)
        else -> put(k, v.toString())
    }
}

fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.texto(k: String): String? = (this[k] as? JsonPrimitive)?.content

/** Una cuenta. `perfil` lleva las claves de GET api/movil/perfil; `datos`, lo que guarde cada área. */
class Usuario(val id: String, var email: String, var password: String?) {
    var confirmado = false
    var saludAceptada = false
    var enviado = 0L
    val perfil = mutableMapOf<String, JsonElement>()
    val fichasPush = mutableSetOf<String>()
    val cierres = mutableListOf<JsonObject>()
    val datos = mutableMapOf<String, Any>()
}

typealias Manejador = (Peticion) -> Respuesta

object Servidor {
    /** Las áreas: cada una es `fun Servidor.area()` en su fichero; aquí solo se añade su línea. */
    private val areas: List<Servidor.() -> Unit> = listOf(
        { cuenta() },
        { core() },
        { salud() },
        { progreso() },
        { comida() },
        { entrenar() },
        { gps() },
        { amigos() },
        { esqui() },
    )

    private var http: HttpServer? = null
    private var ultimoPuerto = 0
    val puerto get() = http?.address?.port ?: 0
    val base get() = "http://127.0.0.1:$puerto"

    private val rutas = mutableMapOf<String, Pair<Boolean, Manejador>>()
    private val acciones = mutableMapOf<String, (Peticion, JsonObject) -> Respuesta>()
    private val paginas = mutableMapOf<String, (Peticion, String) -> Respuesta>()
    private val ampliaciones = mutableMapOf<String, MutableList<(Peticion, JsonObject) -> JsonObject>>()
    /** Acciones de POST api/movil/gps que lleva otra área (el día de esquí). */
    val accionesGps = mutableMapOf<String, Manejador>()

    /** Todo lo que ha llegado, en orden. */
    val recibidas = CopyOnWriteArrayList<Recibida>()
    val usuarios = mutableMapOf<String, Usuario>()
    val claves = mutableMapOf<String, Usuario>()
    /** Correos que "se mandan": (para, tipo). */
    val correos = mutableListOf<Pair<String, String>>()
    lateinit var semilla: JsonObject

    /**
     * Arranca en 127.0.0.1 (0 = un puerto libre; dentro de una JVM se repite el de la vez anterior,
     * porque BuildConfig.SERVIDOR se lee una vez) y apunta `fitxo.servidor` aquí. Ya arrancado, no hace nada.
     */
    @Synchronized fun iniciar(puerto: Int = 0): Int {
        http?.let { return it.address.port }
        reiniciar()
        val s = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", if (puerto == 0) ultimoPuerto else puerto), 0)
        } catch (e: BindException) {
            if (puerto != 0) throw e
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        }
        s.createContext("/") { atender(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "servidor-prueba").apply { isDaemon = true } }
        s.start()
        http = s
        ultimoPuerto = s.address.port
        System.setProperty("fitxo.servidor", base)
        return ultimoPuerto
    }

    @Synchronized fun parar() {
        http?.stop(0)
        http = null
    }

    /** Vuelve al estado de la semilla y olvida las peticiones recibidas. */
    @Synchronized fun reiniciar() {
        recibidas.clear(); usuarios.clear(); claves.clear(); correos.clear()
        rutas.clear(); acciones.clear(); paginas.clear(); ampliaciones.clear()
        semilla = leerSemilla()
        genericas()
        areas.forEach { it() }
    }

    private fun leerSemilla(): JsonObject {
        val texto = Servidor::class.java.getResource("/semilla.json")?.readText()
            ?: File("stubs/servidor/semilla.json").takeIf { it.exists() }?.readText()
            ?: error("No encuentro semilla.json (ni en el classpath ni en stubs/servidor)")
        return Json.parseToJsonElement(texto).jsonObject
    }

    // ── Registro de llamadas (desde los ficheros de cada área) ──

    // `camino` sin barra inicial, p. ej. "api/movil/login"; si acaba en "/*", vale para todo lo que cuelga.
    fun get(camino: String, sesion: Boolean = true, m: Manejador) { rutas["GET $camino"] = sesion to m }
    fun post(camino: String, sesion: Boolean = true, m: Manejador) { rutas["POST $camino"] = sesion to m }
    /** Una acción de POST api/movil/pantalla `{accion, campos}`. */
    fun accion(nombre: String, m: (Peticion, JsonObject) -> Respuesta) { acciones[nombre] = m }
    /** Una página de GET api/movil/pantalla?ruta=; vale para `ruta` y lo que cuelga de ella. */
    fun pagina(ruta: String, m: (Peticion, String) -> Respuesta) { paginas[ruta] = m }
    /** Claves que un área añade a la respuesta JSON (200) de una llamada que lleva otra, p. ej. "GET api/movil/modos". */
    fun ampliar(llamada: String, f: (Peticion, JsonObject) -> JsonObject) { ampliaciones.getOrPut(llamada) { mutableListOf() } += f }

    // ── Sesiones y cuentas ──

    fun nuevaClave(u: Usuario): String = UUID.randomUUID().toString().also { claves[it] = u }

    /** Para los tests: una sesión abierta de una cuenta que ya existe. */
    @Synchronized fun abrirSesion(email: String): String = nuevaClave(usuarios.getValue(email.lowercase()))

    /** Para los tests: la clave deja de valer (la siguiente llamada recibe 401). */
    @Synchronized fun revocar(clave: String) { claves.remove(clave) }

    /** Para los tests: el enlace del correo de confirmación, pulsado. */
    @Synchronized fun confirmar(email: String) { usuarios.getValue(email.lowercase()).confirmado = true }

    fun usuario(email: String) = usuarios[email.trim().lowercase()]

    fun crearUsuario(email: String, password: String?, r: Recibida?): Usuario {
        val u = Usuario("u" + (usuarios.size + 1), email.trim().lowercase(), password)
        val imperial = r?.cabecera("X-FitOS-Unidades") == "imperial"
        val idioma = r?.cabecera("X-FitOS-Idioma-App")?.takeIf { it == "es" || it == "en" }
        u.perfil += obj(
            "nombre" to "", "email" to u.email, "foto" to false, "apodo" to "", "apodoMax" to 30,
            "sexo" to "", "nacimiento" to "", "instagram" to "", "idiomaVoz" to (idioma ?: "es"), "idiomaApp" to idioma,
            "unidades" to obj("peso" to if (imperial) "lb" else "kg", "distancia" to if (imperial) "mi" else "km"),
        )
        usuarios[u.email] = u
        return u
    }

    // ── Atender ──

    private fun atender(x: HttpExchange) {
        val camino = x.requestURI.path.trim('/')
        val consulta = x.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").let { p -> p[0] to p[1] }
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val cabeceras = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        x.requestHeaders.forEach { (k, v) -> cabeceras[k] = v.joinToString(",") }
        val r = Recibida(x.requestMethod, camino, consulta, cabeceras, x.requestBody.readBytes().toString(Charsets.UTF_8))
        recibidas += r
        val resp = try { synchronized(this) { responder(r) } } catch (e: Exception) {
            fallo(500, e.toString())
        }
        x.responseHeaders.add("Content-Type", resp.tipo)
        x.sendResponseHeaders(resp.codigo, if (resp.cuerpo.isEmpty()) -1 else resp.cuerpo.size.toLong())
        x.responseBody.use { it.write(resp.cuerpo) }
    }

    private fun responder(r: Recibida): Respuesta {
        var resto = ""
        val (sesion, m) = rutas["${r.metodo} ${r.camino}"]
            ?: rutas.entries.filter { it.key.endsWith("/*") && "${r.metodo} ${r.camino}/".startsWith(it.key.dropLast(1)) }
                .maxByOrNull { it.key.length }?.also { resto = r.camino.removePrefix(it.key.substringAfter(' ').dropLast(1)) }?.value
            ?: return fallo(404, "No existe: ${r.metodo} /${r.camino}")
        val u = r.cabecera("Authorization")?.removePrefix("Bearer ")?.let { claves[it] }
        if (sesion && u == null) return fallo(401, if (r.cabecera("X-FitOS-Idioma-App") == "en") "Your session has expired." else "La sesión ha caducado.")
        val pet = Peticion(r, u, resto)
        val resp = m(pet)
        val extra = ampliaciones["${r.metodo} ${r.camino}"]
        if (extra == null || resp.codigo != 200) return resp
        return ok(extra.fold(Json.parseToJsonElement(String(resp.cuerpo)).jsonObject) { j, f -> f(pet, j) })
    }

    /** Las dos llamadas genéricas: POST reparte por `accion`, GET por `ruta`. */
    private fun genericas() {
        post("api/movil/pantalla") { p ->
            val nombre = p.s("accion").orEmpty()
            val a = acciones[nombre] ?: return@post fallo(400, "Acción desconocida: $nombre")
            a(p, p.json["campos"] as? JsonObject ?: JsonObject(emptyMap()))
        }
        get("api/movil/pantalla") { p ->
            val ruta = p.q("ruta").orEmpty()
            val clave = paginas.keys.filter { ruta == it || ruta.startsWith("$it/") || ruta.startsWith("$it?") }.maxByOrNull { it.length }
                ?: return@get fallo(404, "No existe la pantalla $ruta")
            paginas.getValue(clave)(p, ruta)
        }
    }
}

/** `java ... ServidorKt <puerto>`: el servidor solo, en 127.0.0.1. */
fun main(args: Array<String>) {
    val p = Servidor.iniciar(args.firstOrNull()?.toInt() ?: 8080)
    println("Servidor de prueba de FitXO en http://127.0.0.1:$p")
    Thread.currentThread().join()
}
