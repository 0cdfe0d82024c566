package com.belradex.fitxo

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Cliente HTTP único de la app: URL base, bearer y JSON con kotlinx.serialization. */
object Red {
    /** Nivel del cliente que se envía al servidor en cada petición. */
    const val NIVEL = "1.1.2"

    lateinit var contexto: Context

    val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val cliente: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Cliente con lectura ampliada para las peticiones de historiales largos. */
    private val clienteLargo: OkHttpClient by lazy {
        cliente.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()
    }

    /** Rutas que devuelven historiales largos y tardan más en servirse. */
    fun esperaLarga(url: String): Boolean {
        val plano = try { java.net.URLDecoder.decode(url, "UTF-8") } catch (_: Throwable) { url }
        return (plano.contains("/cuerpo/todo") || plano.contains("/salud/cuerpo"))
            && (plano.contains("dias=todo") || plano.contains("dias=anio"))
    }

    private val tipoJson = "application/json; charset=utf-8".toMediaType()

    private fun peticion(ruta: String): Request.Builder {
        val base = BuildConfig.SERVIDOR.trimEnd('/')
        val b = Request.Builder().url("$base/${ruta.trimStart('/')}")
        Sesion.clave(contexto)?.let { b.header("Authorization", "Bearer $it") }
        val loc = java.util.Locale.getDefault()
        val imperial = if (loc.country in setOf("US", "LR", "MM")) "imperial" else "metrico"
        b.header("X-FitOS-Version", NIVEL)
            .header("X-FitOS-Plataforma", "android")
            .header("X-FitOS-Android", "1.0")
            .header("X-FitOS-Build", "444399")
            .header("X-FitOS-Sistema", "android")
            .header("X-FitOS-Unidades", imperial)
            .header("X-FitOS-Locale", loc.toLanguageTag())         // ej. "es-MX"
            .header("X-FitOS-Idioma-App", Idioma.actual(contexto))  // idioma elegido en la app
            .header("X-FitOS-Region", loc.country)
            .header("X-FitOS-Nativa", "1")
        // Proveedor y clave de la IA elegida viajan como un par; sin selección, ninguna cabecera.
        com.belradex.fitxo.IAMovil.cabecera()
            ?.let { (k, v) -> b.header(k, v) }
        b.header("User-Agent", "FitXO-Android/1.0 (Android ${android.os.Build.VERSION.RELEASE})")
        return b
    }

    suspend fun get(ruta: String): JsonObject = withContext(Dispatchers.IO) {
        ejecutar(peticion(ruta).get().build())
    }

    suspend fun post(ruta: String, cuerpo: JsonObject): JsonObject = withContext(Dispatchers.IO) {
        ejecutar(peticion(ruta).post(cuerpo.toString().toRequestBody(tipoJson)).build())
    }

    /** POST que no lanza ante errores HTTP: devuelve código y cuerpo para inspeccionarlos. */
    suspend fun postCrudo(ruta: String, cuerpo: JsonObject): Pair<Int, JsonObject> = withContext(Dispatchers.IO) {
        try {
            val r = cliente.newCall(peticion(ruta).post(cuerpo.toString().toRequestBody(tipoJson)).build())
                .execute()
            r.use {
                val raw = it.body?.string() ?: ""
                it.code to (runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: JsonObject(emptyMap()))
            }
        } catch (e: java.io.IOException) {
            // Sin red: código 0 y cuerpo vacío.
            0 to JsonObject(emptyMap())
        }
    }

    private fun ejecutar(r: Request): JsonObject {
        val resp = (if (esperaLarga(r.url.toString())) clienteLargo else cliente).newCall(r).execute()
        resp.use {
            val raw = it.body?.string()
            val j = runCatching { json.parseToJsonElement(raw ?: "").jsonObject }.getOrNull() ?: buildJsonObject {}
                if (!it.isSuccessful) {
                    val msg = (j["error"] as? JsonPrimitive)?.content ?: "Error ${it.code}"
                    if (it.code == 401) Sesion.caducada(contexto)
                    throw Fallo(it.code, msg)
                }
                (j["avisosVoz"] as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.let { aviso ->
                    runCatching { GpsGrabadora.recibirAvisosVoz(contexto, aviso) }
                }
                return j
        }
    }

    /** GET de bytes: mismas cabeceras que el resto del cliente. */
    suspend fun bajar(ruta: String): Pair<ByteArray, String?> = withContext(Dispatchers.IO) {
        val r = cliente.newCall(peticion(ruta).get().build()).execute()
        r.use {
            if (!it.isSuccessful) {
                if (it.code == 401) Sesion.caducada(contexto)
                throw Fallo(it.code, "Error ${it.code}")
            }
            (it.body?.bytes() ?: ByteArray(0)) to it.header("Content-Type")
        }
    }

    /** Sube un fichero al importador (cuerpo crudo + X-Nombre). */
    suspend fun subirArchivo(fichero: java.io.File, nombre: String): Pair<Int, JsonObject> = withContext(Dispatchers.IO) {
        val cuerpo = fichero.asRequestBody("application/octet-stream".toMediaType())
        val r = clienteSubida.newCall(
            peticion("api/importar").header("X-Nombre", java.net.URLEncoder.encode(nombre, "UTF-8").replace("+", "%20"))
                .post(cuerpo).build()
        ).execute()
        // La subida no pasa por ejecutar(): el 401 se vigila aquí.
        r.use {
            if (it.code == 401) Sesion.caducada(contexto)
            val raw = it.body?.string() ?: ""
            it.code to (runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: JsonObject(emptyMap()))
        }
    }

    class Fallo(val codigo: Int, mensaje: String) : Exception(mensaje)

    /** Cliente de timeouts cortos con su propio pool de conexiones. */
    private val clienteCorto: OkHttpClient by lazy {
        cliente.newBuilder().connectionPool(okhttp3.ConnectionPool())
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS).callTimeout(10, TimeUnit.SECONDS).build()
    }

    /** POST corto: sin red devuelve código 0 y vacía el pool de conexiones. */
    suspend fun postCorto(ruta: String, cuerpo: JsonObject): Pair<Int, JsonObject> =
        withContext(Dispatchers.IO) {
        try { clienteCorto.newCall(peticion(ruta)
            .post(cuerpo.toString().toRequestBody(tipoJson)).build()).execute().use {
            it.code to (runCatching { json.parseToJsonElement(it.body?.string().orEmpty()).jsonObject }
                .getOrNull() ?: JsonObject(emptyMap())) } }
        catch (_: java.io.IOException) {
            clienteCorto.connectionPool.evictAll()
            0 to JsonObject(emptyMap())
        }
    }

    /** Cliente para subidas de ficheros: timeouts de varios minutos. */
    private val clienteSubida: OkHttpClient by lazy {
        cliente.newBuilder()
            .writeTimeout(600, TimeUnit.SECONDS)
            .readTimeout(600, TimeUnit.SECONDS)
            .callTimeout(660, TimeUnit.SECONDS)
            .build()
    }

    // ── Pantallas completas del servidor (/api/movil/pantalla?ruta=...) ──

    @Throws(java.io.UnsupportedEncodingException::class)
    fun pantalla(ruta: String): String =
        "api/movil/pantalla?ruta=" + java.net.URLEncoder.encode(ruta, "UTF-8")

    // ── Helpers de construcción ──
    fun obj(vararg pares: Pair<String, Any?>): JsonObject = buildJsonObject {
        for ((k, v) in pares) when (v) {
            null -> {}
            is JsonElement -> put(k, v)
            is Number -> put(k, v)
            is Boolean -> put(k, v)
            else -> put(k, v.toString())
        }
    }
}

/** URL completa de una foto: una ruta del servidor ("/api/foto/...") va tras la dirección base; una URL entera queda igual. */
fun absoluta(url: String?): String? {
    if (url.isNullOrBlank()) return null
    return if (url.startsWith("http")) url else BuildConfig.SERVIDOR.trimEnd('/') + "/" + url.trimStart('/')
}
