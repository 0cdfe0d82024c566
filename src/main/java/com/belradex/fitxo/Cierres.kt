package com.belradex.fitxo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Process
import java.io.File
import java.time.Instant
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Reporta los cierres por excepcion o muerte silenciosa al endpoint
 * api/movil/cierres.
 *
 * Dos piezas que comparten un fichero de "informe pendiente":
 *
 * 1. El centinela de primer plano (Primerplano). Marca cuando la app pasa
 *    a primer plano y desmarca al pasar a segundo plano. Si al instalarse
 *    la marca sigue encendida y no hay informe pendiente, el proceso
 *    anterior murio sin pasar por el handler de excepciones.
 *
 * 2. Las migas. Un rastro reciente de eventos (pantallas, primer plano,
 *    segundo plano) que acompaña al informe.
 */
object Cierres {

    private const val PREFS = "fitxo_cierres"
    private const val FICHERO = "cierre-pendiente.json"
    private const val CADUCA_MS = 7L * 24 * 60 * 60 * 1000 // una semana
    private const val MAX_MIGAS = 40
    private const val MAX_MIGAS_GUARDADAS = 15
    private const val MAX_LINEAS = 80

    private val anillo = ArrayDeque<String>()
    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var instalado = false

    @Volatile private var pantallaActual: String? = null

    /** Instala el handler y el centinela; solo la primera llamada tiene efecto. */
    fun instalar(app: Application) {
        if (instalado) return
        instalado = true
        contexto = app.applicationContext

        val previo = Thread.getDefaultUncaughtExceptionHandler()
        // Saving runs inside runCatching so that a failed write never stops the previous handler
        // from running. With no previous handler, the process is killed here.
        Thread.setDefaultUncaughtExceptionHandler { hilo, ex ->
            runCatching { guardarExcepcion(app, ex) }
            if (previo != null) previo.uncaughtException(hilo, ex)
            else {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }

        // Centinela de primer plano: si la marca quedo encendida, el proceso
        // anterior murio en primer plano sin dejar informe.
        runCatching {
            val sp = prefs(app)
            if (sp.getBoolean("primer_plano", false)) {
                // A report already on disk, such as one from the exception handler, takes
                // precedence and is not overwritten by the silent-death record.
                if (!fichero(app).exists()) {
                    val migas = runCatching {
                        // These are the last migas persisted by the previous process, not the
                        // in-memory ring.
                        Red.json.parseToJsonElement(sp.getString("migas", "[]")!!).jsonArray
                    }.getOrNull() ?: JsonArray(emptyList())
                    escribir(app, buildJsonObject {
                        put("tipo", JsonPrimitive("primer_plano"))
                        put("cuando", JsonPrimitive(sp.getString("cuando_primer_plano", null)
                            ?: Instant.now().toString()))
                        put("pantalla", JsonPrimitive(sp.getString("pantalla", null)))
                        put("migas", migas)
                        put("informe", buildJsonObject { })
                    })
                }
            }
            // The mark is cleared whether or not a report was written, so the next start only sees
            // foreground time from this process.
            sp.edit().putBoolean("primer_plano", false).apply()
        }

        app.registerActivityLifecycleCallbacks(Primerplano)

        // Sending runs on IO, and its failures are swallowed so that startup is not interrupted.
        ambito.launch { runCatching { mandarPendiente(app) } }
    }

    /** Anota un evento en el rastro. Barato; seguro desde cualquier hilo. */
    fun miga(texto: String) {
        val marca = "${Instant.now()} $texto"
        val actual = synchronized(anillo) {
            anillo.addLast(marca)
            // The ring keeps 40 entries in memory, but only the newest 15 are persisted.
            while (anillo.size > MAX_MIGAS) anillo.removeFirst()
            anillo.toList()
        }
        // Before instalar runs, migas stay only in memory.
        val c = contexto ?: return
        // Se guardan solo las ultimas migas.
        val recientes = JsonArray(actual.takeLast(MAX_MIGAS_GUARDADAS).map { JsonPrimitive(it) })
        prefs(c).edit().putString("migas", recientes.toString()).apply()
    }

    /** Apunta la pantalla actual y deja una miga si ha cambiado. */
    fun pantalla(ruta: String) {
        // A repeated route leaves no new miga.
        if (ruta == pantallaActual) return
        pantallaActual = ruta
        contexto?.let { prefs(it).edit().putString("pantalla", ruta).apply() }
        miga("pantalla $ruta")
    }

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun fichero(c: Context) = File(c.filesDir, FICHERO)

    /** Escritura via fichero temporal y renombrado; si el renombrado
     *  falla, se escribe directamente en el destino. */
    private fun escribir(c: Context, datos: JsonObject) {
        val f = fichero(c)
        val temp = File(c.filesDir, "$FICHERO.tmp")
        temp.writeText(datos.toString())
        // If the rename fails, the target is written in place so a report is still left behind.
        if (!temp.renameTo(f)) {
            f.writeText(datos.toString())
            temp.delete()
        }
    }

    private var contexto: Context? = null

    // -- Informe de una Throwable ------------------------------------------

    private fun informe(t: Throwable): JsonObject = buildJsonObject {
        put("excepcion", JsonPrimitive(t.javaClass.name))
        put("mensaje", JsonPrimitive(t.message))
        // Blank lines are dropped before the 80-line cap, so the cap counts only lines with
        // content.
        val pila = t.stackTraceToString().lines()
            .filter { it.isNotBlank() }
            .take(MAX_LINEAS)
            .map { JsonPrimitive(it) }
        put("pila", JsonArray(pila))
        val causa = t.cause
        // The identity check stops recursion when an exception is its own cause; longer cause
        // cycles are not checked.
        put("causa", if (causa != null && causa !== t) informe(causa) else JsonNull)
    }

    private fun guardarExcepcion(c: Context, e: Throwable) {
        val migas = synchronized(anillo) { anillo.toList() }
        escribir(c, buildJsonObject {
            put("tipo", JsonPrimitive("excepcion"))
            put("cuando", JsonPrimitive(Instant.now().toString()))
            put("pantalla", JsonPrimitive(pantallaActual))
            put("migas", JsonArray(migas.map { JsonPrimitive(it) }))
            put("informe", informe(e))
        })
        // Sincronico: el proceso agoniza justo despues.
        prefs(c).edit().putBoolean("primer_plano", false).commit()
    }

    // -- Envio -------------------------------------------------------------

    /**
     * Manda el pendiente si lo hay. Lo borra solo si el servidor lo acepta
     * (2xx); un fallo de red lo deja para el proximo arranque.
     */
    suspend fun mandarPendiente(c: Context) {
        val f = fichero(c)
        if (!f.exists()) return
        // CADUCA_MS is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. Older reports are dropped without
        // being sent.
        if (System.currentTimeMillis() - f.lastModified() > CADUCA_MS) {
            f.delete(); return
        }
        // Sin sesion no hay a quien mandarlo: se reintenta en otro arranque.
        if (Sesion.clave(c) == null) return

        val v = runCatching {
            Red.json.parseToJsonElement(f.readText()).jsonObject
        }.getOrNull()
        // An unreadable file would fail on every retry, so it is deleted.
        if (v == null) { f.delete(); return }

        val cuerpo = buildJsonObject {
            put("plataforma", JsonPrimitive("android"))
            put("version", JsonPrimitive("1.0"))
            put("build", JsonPrimitive("444399"))
            put("tipo", v["tipo"] ?: JsonPrimitive("excepcion"))
            put("cuando", v["cuando"] ?: JsonNull)
            put("pantalla", v["pantalla"] ?: JsonNull)
            put("migas", v["migas"] ?: JsonArray(emptyList()))
            put("informe", v["informe"] ?: buildJsonObject { })
            put("aparato", JsonPrimitive(Build.MODEL ?: ""))
            put("sistema", JsonPrimitive("Android ${Build.VERSION.RELEASE}"))
        }
        val (status, _) = Red.postCrudo("api/movil/cierres", cuerpo)
        // Any non-2xx status keeps the file for the next start.
        if (status in 200..299) f.delete()
    }

    // -- Centinela de primer plano -----------------------------------------

    private object Primerplano : Application.ActivityLifecycleCallbacks {
        private var visibles = 0

        override fun onActivityStarted(a: Activity) {
            // The counter is compared before it is incremented, so only the first visible activity
            // sets the mark and stamps its time.
            if (visibles++ == 0) {
                prefs(a).edit()
                    .putBoolean("primer_plano", true)
                    .putString("cuando_primer_plano", Instant.now().toString())
                    .apply()
                miga("primer plano")
            }
        }
        override fun onActivityStopped(a: Activity) {
            // The guard keeps the counter from going negative when a stop arrives without a
            // matching start seen by this object.
            if (visibles > 0 && --visibles == 0) {
                prefs(a).edit().putBoolean("primer_plano", false).apply()
                miga("segundo plano")
            }
        }
        override fun onActivityCreated(a: Activity, s: Bundle?) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, s: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {}
    }
}
