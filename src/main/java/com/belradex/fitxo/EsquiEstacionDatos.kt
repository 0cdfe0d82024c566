package com.belradex.fitxo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.io.File
import kotlin.coroutines.resume

/**
 * Caché en memoria y copia en disco de fichas de estación, partes y meteo,
 * además de las preferencias de esquí (mi estación, bandas calladas o cerradas).
 */
object EsquiEstacionDatos {
    val fichas: SnapshotStateMap<String, EsquiEstacionFicha> = androidx.compose.runtime.mutableStateMapOf<String, EsquiEstacionFicha>()
    val partes: SnapshotStateMap<String, EsquiParte> = androidx.compose.runtime.mutableStateMapOf<String, EsquiParte>()
    val meteos: SnapshotStateMap<String, EsquiMeteo> = androidx.compose.runtime.mutableStateMapOf<String, EsquiMeteo>()
    /** Líneas por estación. No tienen copia en disco: solo viven en memoria. */
    val lineas = mutableMapOf<String, List<EsquiEstacionLinea>>()
    private val pedidas = mutableMapOf<String, Long>()
    private val meteoPedida = mutableMapOf<String, Long>()

    /**
     * Caché EN MEMORIA de respuestas por ruta con su hora de guardado.
     * A diferencia del disco ([guardarCopia], solo para la ficha), esto evita
     * volver a pedir datos que acaban de llegar. Vive mientras la app esté en
     * memoria.
     */
    val memoria = mutableMapOf<String, Pair<Long, Any>>()

    /** Guarda [valor] bajo [ruta] con el instante actual. */
    fun <T> recordar(ruta: String, valor: T) {
        memoria[ruta] = System.currentTimeMillis() to (valor as Any)
    }

    /** Lo recordado bajo [ruta] si no tiene más de [maxMs] (si no, `null`).
     *  [maxMs] por defecto = 30 min. */
    @Suppress("UNCHECKED_CAST")
    fun <T> recuerdo(ruta: String, maxMs: Long = 30 * 60_000L): T? {
        val (t, valor) = memoria[ruta] ?: return null
        // An age of exactly maxMs still counts as fresh. Expired entries are removed on read.
        return if (System.currentTimeMillis() - t <= maxMs) valor as? T
        else null.also { memoria.remove(ruta) }
    }

    /** Olvida la entrada de [ruta] (forzar repetición la próxima vez). */
    fun olvidar(ruta: String) { memoria.remove(ruta) }

    private fun carpeta(c: Context) = File(c.filesDir, "esqui-estacion").apply { mkdirs() }

    /**
     * Every character outside letters, digits, ".", "_" and "-" becomes "_", so "ficha-a/b" is
     * stored as "ficha-a_b.json".
     */
    private fun nombre(clave: String) = clave.replace(Regex("[^a-zA-Z0-9._-]"), "_") + ".json"

    fun guardarCopia(c: Context, clave: String, o: JsonObject) {
        // Write errors are swallowed, and an existing copy is overwritten.
        runCatching { File(carpeta(c), nombre(clave)).writeText(o.toString()) }
    }

    fun leerCopia(c: Context, clave: String): JsonObject? =
        runCatching {
            // A missing file, bad JSON or a non-object root all give null.
            Red.json.parseToJsonElement(File(carpeta(c), nombre(clave)).readText()).jsonObject
        }.getOrNull()

    /**
     * Ficha de una estación. Caché en memoria (< 2 min) y copia en disco como
     * salvavidas offline.
     */
    suspend fun ficha(c: Context, estacion: String, forzar: Boolean = false): Pair<EsquiEstacionFicha?, String?> {
        val ahora = System.currentTimeMillis()
        val previa = fichas[estacion]
        // Memory is served only if fetched under 2 min (120,000 ms) ago. A fiche restored from
        // disk has no entry in pedidas, so it counts as age "now − 0" and the next call goes to
        // the network again.
        if (!forzar && previa != null && ahora - (pedidas[estacion] ?: 0L) < 2 * 60_000L) return previa to null
        return try {
            var o = Red.get(EsquiEstacionLogica.rutaFicha(estacion))
            var f = EsquiEstacionFicha.de(o)
            // Con cotas pendientes, esperamos y repedimos una vez; si la
            // segunda petición falla, se queda la primera respuesta.
            if (f.disponible && f.cotasPendientes) {
                delay(6_000L)
                runCatching { Red.get(EsquiEstacionLogica.rutaFicha(estacion)) }.getOrNull()?.let {
                    o = it
                    f = EsquiEstacionFicha.de(it)
                }
            }
            when {
                f.disponible -> {
                    fichas[estacion] = f
                    pedidas[estacion] = ahora
                    // Writes o, the response that produced f, so after a retry the disk copy
                    // matches the second answer.
                    withContext(Dispatchers.IO) { guardarCopia(c, "ficha-$estacion", o) }
                    f to null
                }
                else -> previa to (f.texto ?: EsquiEstacionTextos.t("Esquí llegará pronto."))
            }
        } catch (e: Exception) {
            // On a network error the fallback order is memory, then the disk copy if it is
            // available, then null with the error message, or "" if there is none.
            previa?.let { it to null }
                ?: withContext(Dispatchers.IO) { leerCopia(c, "ficha-$estacion") }?.let(EsquiEstacionFicha::de)
                    ?.takeIf { it.disponible }?.also { fichas[estacion] = it }?.let { it to null }
                ?: (null to (e.message ?: ""))
        }
    }

    /**
     * Parte de esta estación. Si llega disponible se queda en memoria; si no,
     * se devuelve el último guardado.
     */
    suspend fun parte(estacion: String): EsquiParte? {
        val o = runCatching { Red.get(EsquiParteLogica.ruta(estacion)) }.getOrNull()
        // Only an available parte replaces the stored one. On failure or unavailability the last
        // stored one is returned, or null if there never was one.
        o?.let(EsquiParte::de)?.takeIf { it.disponible }?.let { partes[estacion] = it }
        return partes[estacion]
    }

    /**
     * Clima de la estación. Caché 60 min.
     */
    suspend fun meteo(estacion: String, forzar: Boolean = false): EsquiMeteo? {
        val ahora = System.currentTimeMillis()
        val previa = meteos[estacion]
        if (!forzar && previa != null && ahora - (meteoPedida[estacion] ?: 0L) < 60 * 60_000L) return previa
        // On failure the timestamp is not updated, so the next call tries again instead of waiting
        // 60 min.
        return runCatching { EsquiMeteo.de(Red.get(EsquiMeteoLogica.ruta(estacion))) }
            .getOrNull()?.also {
                meteos[estacion] = it
                meteoPedida[estacion] = ahora
            } ?: previa
    }

    /** Horas por pista de la foto del clima. */
    fun horas(m: EsquiMeteo?): Map<String, List<EsquiMeteoHora>> =
        EsquiMeteoPistas.horasServidor(m?.pistasHoras) ?: emptyMap()

    /**
     * Última ubicación conocida del móvil, si no tiene más de 6 h.
     * Si no hay permiso, no hay fix o es vieja, devuelve null.
     */
    suspend fun dondeEstas(c: Context): Pair<Double, Double>? {
        // Solo la última ubicación conocida: no se pide una nueva.
        val fino = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val grueso = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Either permission is enough.
        if (!fino && !grueso) return null
        // Waits at most 3 s for the last known fix. On timeout, failure, a thrown error or no
        // stored fix, the result is null.
        val loc = withTimeoutOrNull(3_000L) {
            suspendCancellableCoroutine<Location?> { k ->
                try {
                    LocationServices.getFusedLocationProviderClient(c).lastLocation
                        .addOnSuccessListener { k.resume(it) }
                        .addOnFailureListener { k.resume(null) }
                } catch (t: Throwable) { k.resume(null) }
            }
        } ?: return null
        // Fixes older than 6 h (21,600,000 ms) are rejected by comparing against the fix's own
        // time, not the moment it was read.
        if (System.currentTimeMillis() - loc.time > 6 * 60 * 60_000L) return null
        return loc.latitude to loc.longitude
    }

    private fun prefs(c: Context) = c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)

    /** Tu estación habitual (id), persistida. Null = aún no definida. */
    fun miEstacionGuardada(c: Context): String? =
        prefs(c).getString("esqui.miEstacion", null)?.takeIf { it.isNotEmpty() }

    fun guardarMiEstacion(c: Context, id: String?) {
        prefs(c).edit().apply {
            // Null removes the key. An empty string is stored, but miEstacionGuardada reads it
            // back as null.
            if (id != null) putString("esqui.miEstacion", id)
            else remove("esqui.miEstacion")
        }.apply()
    }

    // Ids de estaciones que el usuario ha callado (un set en las preferencias).
    /** Marca (o quita) la estación como mía en el servidor; lanza si no se guarda. */
    suspend fun marcarMiEstacion(id: String, marcar: Boolean) {
        Red.post("api/movil/esqui/mi-estacion", Red.obj("id" to (if (marcar) JsonPrimitive(id) else JsonNull)))
    }

    /** Vota (o quita el voto a) una estación que aún no está; lanza si no se guarda. */
    suspend fun votar(estacion: String, votar: Boolean) {
        Red.post("api/movil/esqui/votos", Red.obj("estacion" to estacion, "votar" to votar))
    }

    private fun clavesCalladas(c: Context) = prefs(c).getStringSet("esqui.miEstacion.calladas", emptySet()) ?: emptySet()

    fun callada(c: Context, id: String): Boolean = id in clavesCalladas(c)

    fun callar(c: Context, id: String) {
        // Builds a new set rather than editing the one SharedPreferences returned. Adding an id
        // that is already there leaves the set unchanged.
        prefs(c).edit().putStringSet("esqui.miEstacion.calladas", clavesCalladas(c) + id).apply()
    }

    /**
     * Día en que el usuario cerró la banda para esta estación; null si nunca.
     */
    fun bandaCerradaEl(c: Context, estacion: String): String? =
        prefs(c).getString(EsquiPortadaLogica.claveBandaCerrada(estacion), null)

    fun cerrarBanda(c: Context, estacion: String, dia: String) {
        prefs(c).edit().putString(EsquiPortadaLogica.claveBandaCerrada(estacion), dia).apply()
    }
}
