package com.belradex.fitxo

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Lee Health Connect y lo sube al ingest del backend. Todas las llamadas hacen lo mismo;
 * lo que cambia es cuántos días se piden.
 *
 * Guardas que se cumplen siempre:
 *   - **Con sesión.** Sin clave no se lee ni se manda nada.
 *   - **Con consentimiento dado.** Sin ese sí no se lee NADA.
 *   - **Un límite de tiempo.** Con `minimoMs` se sube como mucho una vez en ese intervalo.
 */
object HealthConnectSincronizar {

    private const val PREFS = "fitxo_health_connect"
    private const val ULTIMA = "ultimaSync"
    private const val TRABAJO = "fitxo-health-connect"

    /** Evita que dos sincronizaciones corran a la vez dentro del proceso. */
    private val candado = Mutex()

    private val cliente = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Cuándo fue la última subida, en milisegundos. 0 si todavía no hubo ninguna. */
    fun ultima(c: Context): Long =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(ULTIMA, 0)

    /**
     * Null cuando no hay cuenta, falta el consentimiento, no ha pasado [minimoMs] desde la
     * última subida, no hay Health Connect o ya hay un envío en marcha. Si no, el número de
     * muestras enviadas o el mensaje del fallo.
     *
     * [minimoMs]: con el 0 se lee siempre.
     */
    suspend fun sincronizar(c: Context, dias: Int, minimoMs: Long = 0L): String? = withContext(Dispatchers.IO) {
        val clave = Sesion.clave(c) ?: return@withContext null
        // Sin el consentimiento no se lee ni se manda nada.
        if (HealthConnectConsentimiento.falta(c)) return@withContext null
        // When nothing has ever been uploaded, ultima is 0, so this check always passes. From
        // alAbrir, 45 * 60 * 1000 = 2,700,000 ms must pass since the last successful upload.
        if (minimoMs > 0 && System.currentTimeMillis() - ultima(c) < minimoMs) return@withContext null
        val cliente = HealthConnectLector.cliente(c) ?: return@withContext null
        // Si ya hay una sincronización en marcha, esta no hace nada.
        if (!candado.tryLock()) return@withContext null
        try {
            val leido = HealthConnectLector.leer(cliente, dias)

            // Diagnóstico de la lectura, que se manda aparte al servidor.
            val aviso = mutableMapOf<String, Any>(
                "muestras" to leido.muestras.size,
                "dias" to dias,
                "plataforma" to "android",
                "origen" to "health_connect",
                "version" to "1.0",
                "compilacion" to "444399",
                "porMetrica" to JsonObject(leido.porMetrica.mapValues { JsonPrimitive(it.value) }),
                "ficha" to (AvisosPush.ficha(c) != null)
            )
            if (leido.fuentes.isNotEmpty()) aviso["fuentes"] =
                JsonArray(leido.fuentes.sorted().map { JsonPrimitive(it) })

            // Send errors come back as the message string and are not thrown. The caller gets
            // either a count or a message.
            val resultado = try {
                val enviadas = enviar(clave, leido.muestras, leido.entrenos)
                // The time is stored only after every batch succeeds. After a failure the next
                // call is not throttled and resends everything.
                c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong(ULTIMA, System.currentTimeMillis()).apply()
                aviso["enviadas"] = enviadas
                enviadas.toString()
            } catch (e: Exception) {
                aviso["error"] = e.message ?: "error"
                e.message ?: "error"
            }
            // Fire-and-forget: si el aviso no llega, la sincronización vale igual.
            runCatching { postar(clave, "api/movil/diagnostico", Red.obj(*aviso.entries.map { it.key to it.value }.toTypedArray())) }

            resultado
        } finally {
            // The unlock is in finally, so a failed read or send cannot leave the lock held for
            // later calls.
            candado.unlock()
        }
    }

    /** Al entrar en la app: programa el trabajo periódico y sube los últimos 30 días. */
    suspend fun alEntrar(c: Context) {
        programar(c)
        sincronizar(c, 30)
    }

    /**
     * Cada vez que se abre la app: programa el trabajo periódico y sube los últimos 7 días,
     * como mucho una vez cada 45 minutos.
     */
    suspend fun alAbrir(c: Context) {
        programar(c)
        sincronizar(c, 7, minimoMs = 45 * 60 * 1000L)
    }

    /**
     * Sube las muestras en tandas de 1000; los entrenos van solo en la primera tanda.
     * Lanza si el servidor rechaza una tanda.
     */
    private suspend fun enviar(clave: String, muestras: List<JsonObject>, entrenos: List<JsonObject>): Int {
        // Nothing is posted here, but sincronizar still records this as a successful upload.
        if (muestras.isEmpty() && entrenos.isEmpty()) return 0
        var pendientesEntrenos: List<JsonObject> = entrenos
        var enviadas = 0
        // Sin muestras se manda igualmente una tanda vacía.
        val tandas = if (muestras.isEmpty()) listOf(emptyList()) else muestras.chunked(1000)
        for (tanda in tandas) {
            val cuerpo = mutableMapOf<String, Any>(
                "samples" to JsonArray(tanda),
                "origen" to "health_connect"
            )
            if (pendientesEntrenos.isNotEmpty()) {
                cuerpo["workouts"] = JsonArray(pendientesEntrenos)
                // Clearing the list here means the workouts go only in the first request.
                pendientesEntrenos = emptyList()
            }
            val (estado, cuerpoRespuesta) = postar(clave, "api/apple/ingest", Red.obj(*cuerpo.entries.map { it.key to it.value }.toTypedArray()))
            // Earlier batches have already been accepted when a later one fails.
            if (estado != 200) error("El servidor ha rechazado los datos: ${cuerpoRespuesta.take(200)}")
            // Only samples are counted; workouts do not add to the total.
            enviadas += tanda.size
        }
        return enviadas
    }

    /** POST autenticado al servidor; devuelve el código y el cuerpo de la respuesta. */
    private fun postar(clave: String, ruta: String, cuerpo: JsonObject): Pair<Int, String> {
        val peticion = Request.Builder()
            .url("${BuildConfig.SERVIDOR.trimEnd('/')}/$ruta")
            .header("Authorization", "Bearer $clave")
            .header("X-FitOS-Version", "1.1.2")
            .header("X-FitOS-Plataforma", "android")
            .header("X-FitOS-Android", "1.0")
            .header("X-FitOS-Build", "444399")
            .post(cuerpo.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // execute blocks, which is acceptable here only because sincronizar runs on
        // Dispatchers.IO. use closes the response.
        return cliente.newCall(peticion).execute().use { Pair(it.code, it.body?.string().orEmpty()) }
    }

    /** Programa el trabajo periódico de cada hora, que solo corre con red. */
    fun programar(c: Context) {
        val trabajo = PeriodicWorkRequestBuilder<HealthConnectTrabajo>(1, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        runCatching {
            WorkManager.getInstance(c)
                .enqueueUniquePeriodicWork(TRABAJO, ExistingPeriodicWorkPolicy.KEEP, trabajo)
        }
    }

    fun parar(c: Context) {
        runCatching { WorkManager.getInstance(c).cancelUniqueWork(TRABAJO) }
    }
}
