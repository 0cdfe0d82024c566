package com.belradex.fitxo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.net.URLEncoder
import kotlin.coroutines.resume

/**
 * Datos de las rutas de esquí: la ficha de la ruta. Con conexión lee el backend
 * (y la deja copiada); sin conexión, cae en la copia local.
 */
object EsquiRutaDatos {

    /** Ficha de una ruta desde su id; null si no hay ni red ni copia. */
    suspend fun ficha(c: Context, id: String): EsquiRutaFicha? {
        // The id is URL-encoded so characters like "&" or spaces cannot alter the query string.
        val path = "api/movil/esqui/estacion?id=" + URLEncoder.encode(id, "UTF-8")
        val json = runCatching { Red.get(path) }.getOrNull()
        val mapa = EsquiRutaFicha.de(json)
        if (mapa != null) {
            // The copy is written only when the response parsed into a ficha, so a response the
            // parser rejects never replaces a good local copy. A failed write is ignored and the
            // ficha is still returned.
            guardar(c, id, json!!) // copia local para uso sin conexión
            return mapa
        }
        // Sin conexión: cae en la copia de esta ruta concreta si existe.
        return withContext(Dispatchers.IO) {
            // Fallback order: this route's own copy first, then the offline copy keyed by the
            // request path, then the route's "plano.json" copy. The first one that parses wins.
            leer(c, id)?.let { EsquiRutaFicha.de(it) }
                ?: EsquiSinConexionCopia.datos(c, path)?.let { EsquiRutaFicha.de(json(String(it))) }
                ?: EsquiSinConexionCopiaPlano.leer(c, id, "plano.json")?.let { EsquiRutaFicha.de(json(String(it))) }
        }
    }

    /** Parsea JSON tolerante (null si no es válido). */
    internal fun json(s: String): JsonObject? = runCatching { Red.json.parseToJsonElement(s) }.getOrNull() as? JsonObject

    internal fun fichero(c: Context, id: String): File {
        val dir = File(c.filesDir, "esqui-ruta").apply { mkdirs() }
        // Keeps only letters, digits and '-', up to 80 characters, so the id cannot escape the
        // directory. Different ids can share a file, for example "a/b" and "ab".
        val safe = id.filter { it.isLetterOrDigit() || it == '-' }.take(80)
        return File(dir, "$safe.json")
    }

    /** Guarda la ficha en el almacenamiento interno de la app. */
    private suspend fun guardar(c: Context, id: String, json: JsonObject): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { fichero(c, id).writeText(json.toString()) }
    }

    internal fun leer(c: Context, id: String): JsonObject? = runCatching {
        // A missing file, a read error or invalid JSON all give null.
        val f = fichero(c, id).takeIf { it.isFile } ?: return@runCatching null
        json(f.readText())
    }.getOrNull()

    /** Posición actual del usuario (lat, lon); null sin permiso, sin posición o pasados 15 s. */
    suspend fun ubicacion(c: Context): Pair<Double, Double>? {
        if (!EsquiGrabacionServicio.tienePermiso(c) &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) return null
        val cliente = LocationServices.getFusedLocationProviderClient(c)
        // Tope de espera por si no llega ninguna posición.
        return withTimeoutOrNull(15_000) {
            suspendCancellableCoroutine { cont ->
                val cts = CancellationTokenSource()
                // On timeout or cancellation this also cancels the pending location request.
                cont.invokeOnCancellation { cts.cancel() }
                try {
                cliente.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
                    .addOnSuccessListener { l -> if (cont.isActive) cont.resume(l?.let { it.latitude to it.longitude }) }
                    .addOnFailureListener { if (cont.isActive) cont.resume(null) }
                } catch (e: Throwable) {
                    // Si getCurrentLocation lanza no se invoca ningún listener: devolvemos null
                    // para que la corrutina no quede colgada.
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
    }

    /** Marcadores de la ruta: salida (según `desde`: 0 Borreguiles, 2 Pradollano, otro valor la
     *  posición del usuario) en verde y llegada con el título dado en azul. */
    fun marcas(r: EsquiRutaLogica.Ruta, titulo: String, desde: Int, en: Boolean): List<EsquiPlano3DMarca> {
        val linea = EsquiRutaLogica.linea(r)
        // An empty line gives no markers, and this return also keeps last() from throwing.
        val ini = linea.firstOrNull() ?: return emptyList()
        val fin = linea.last()
        val (icono, nombre) = when (desde) {
            0 -> "cablecar.fill" to "Borreguiles"
            2 -> "house.fill" to "Pradollano"
            else -> "location.fill" to EsquiGrabacionTextos.t(en, "Mi posición")
        }
        return listOf(
            EsquiPlano3DMarca("ruta-salida", ini.first, ini.second, icono, "#16A34A",
                nombre, nombre, r.salida),
            EsquiPlano3DMarca("ruta-llegada", fin.first, fin.second, "mappin.and.ellipse",
                "#1E7FD8", titulo, titulo, r.llegada)
        )
    }
}
