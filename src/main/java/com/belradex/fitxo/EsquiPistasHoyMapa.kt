package com.belradex.fitxo

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * Carga perezosa del mapa de pistas + caché persistente (memoria → red → disco).
 */
object EsquiPistasHoyMapa {
    /** Estado de la búsqueda por tu ubicación. */
    sealed interface Cerca {
        data object SinRed : Cerca
        data class Bajando(val s: Double) : Cerca
        data object SinPistas : Cerca
        data class Lista(val e: EsquiPistasHoyLogica.Estacion) : Cerca
    }

    private val enMemoria = HashMap<String, EsquiPistasHoyLogica.Estacion>()
    private fun carpeta(c: Context) = File(c.filesDir, "esqui-pistas").apply { mkdirs() }
    private fun fichero(c: Context, id: String): File {
        // Distinct ids that differ only in case or punctuation map to the same file, e.g.
        // "Val_Thorens" and "val thorens" both become "val-thorens.json"; names are capped at 80
        // characters.
        val limpio = id.lowercase().map { if (it.isLetterOrDigit() || it == '-') it else '-' }.joinToString("").take(80)
        return File(carpeta(c), "$limpio.json")
    }

    // ── Indexado local del caché por tu ubicación ──────────────────────────
    // Guardamos el bbox de cada estación ya descargada → encontrar la tuya **sin red**.
    private fun indice(c: Context): List<Pair<String, List<Double>>> = runCatching {
        val f = File(carpeta(c), "indice.json")
        if (!f.isFile) return emptyList()
        val arr = Red.json.parseToJsonElement(f.readText()) as? JsonArray ?: return emptyList()
        arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val id = o.s("id") ?: return@mapNotNull null
            // Non-numeric entries are dropped and a missing bbox becomes an empty list.
            val b = (o["bbox"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
                ?: emptyList()
            id to b
        }
    }.getOrNull() ?: emptyList()

    /** Mapa de una estación del caché en disco (null si no lo tenemos aún). */
    suspend fun guardada(c: Context, id: String): EsquiPistasHoyLogica.Estacion? = withContext(Dispatchers.IO) {
        runCatching {
            val f = fichero(c, id)
            if (!f.isFile) return@runCatching null
            val j = Red.json.parseToJsonElement(f.readText()) as? JsonObject
            EsquiPistasHoyLogica.estacion(j)
        }.getOrNull()?.also { enMemoria[it.id] = it }
    }

    /** Busca en el caché en disco una estación cuyo bbox contenga tu punto. */
    private suspend fun buscarGuardada(c: Context, lat: Double, lon: Double): EsquiPistasHoyLogica.Estacion? = withContext(Dispatchers.IO) {
        // The first bbox that matches wins; since the index is newest-first, the most recently
        // saved station takes precedence where areas overlap.
        indice(c).firstOrNull { EsquiPistasHoyLogica.contiene(it.second, lat, lon) }?.first
            ?.let { id -> runCatching {
                val f = fichero(c, id); if (!f.isFile) return@runCatching null
                EsquiPistasHoyLogica.estacion(Red.json.parseToJsonElement(f.readText()) as? JsonObject)
            }.getOrNull() }
    }

    /**
     * Mapa de una estación ya conocida: memoria → red → caché persistente (si no hay ruta o falla la
     * red). Guarda el bbox en el índice para que luego "estoy en X" use esta estación **sin red** al
     * reabrir.
     */
    suspend fun estacion(c: Context, id: String, ruta: String? = null): EsquiPistasHoyLogica.Estacion? {
        enMemoria[id]?.let { return it }
        val r = EsquiPistasHoyLogica.rutaMapa(ruta, id) ?: return guardada(c, id)
        val j = runCatching { Red.get(r) }.getOrNull()
        val e = EsquiPistasHoyLogica.estacion(j)
        // If the fetch fails or the reply doesn't parse, the copy on disk is used, so an offline
        // app still shows the last saved map.
        if (e == null || j == null) return guardada(c, id)
        enMemoria[e.id] = e
        guardar(c, e, j)
        return e
    }

    /**
     * "¿En qué pista estoy?" a partir de tu ubicación.
     * Primero SIN red (índice local): si tu punto cae en una estación ya vista, abre al instante y
     * offline. Si no, pregunta a la red. Traduce los errores a estado de la UI.
     */
    suspend fun cerca(c: Context, lat: Double, lon: Double): Cerca {
        // 1) ¿ya la tengo en caché / bbox indexado? → al instante, sin red.
        enMemoria.values.firstOrNull { EsquiPistasHoyLogica.contiene(it.bbox, lat, lon) }?.let { return Cerca.Lista(it) }
        buscarGuardada(c, lat, lon)?.let { enMemoria[it.id] = it; return Cerca.Lista(it) }
        // 2) si no, pregunta al servidor.
        val j: JsonObject = try {
            Red.get(EsquiPistasHoyLogica.rutaCerca(lat, lon))
        } catch (e: Red.Fallo) {
            // 404 means the server knows of no slopes here; any other error is shown as no
            // network.
            return if (e.codigo == 404) Cerca.SinPistas else Cerca.SinRed
        } catch (e: Exception) {
            return Cerca.SinRed
        }
        return try {
            if (j.b("pendiente")) {
                // The server is still preparing the map; the UI retries after the given seconds,
                // or 20 if none is sent.
                return Cerca.Bajando(j.d("reintentarS") ?: 20.0)
            }
            val e = EsquiPistasHoyLogica.estacion(j) ?: return Cerca.SinRed
            enMemoria[e.id] = e
            guardar(c, e, j)   // persiste + indexa el bbox → la próxima "estoy en X" ya no gasta red
            Cerca.Lista(e)
        } catch (e: Red.Fallo) {
            if (e.codigo == 404) Cerca.SinPistas else Cerca.SinRed
        } catch (e: Exception) {
            Cerca.SinRed
        }
    }

    /** Mapa ya en memoria. */
    fun deMemoria(id: String): EsquiPistasHoyLogica.Estacion? = enMemoria[id]

    /** Solo para previews/pruebas de la UI: inyecta un mapa ya montado en memoria. */
    fun ponerParaPruebas(e: EsquiPistasHoyLogica.Estacion) { enMemoria[e.id] = e }

    /** Escribe el mapa y actualiza el índice de bbox-por-estación (para búsqueda sin red, acotado). */
    private suspend fun guardar(c: Context, e: EsquiPistasHoyLogica.Estacion, j: JsonObject) = withContext(Dispatchers.IO) {
        runCatching {
            // The map file is written before the index, so a failure here can leave a file that
            // the index does not list; errors are swallowed.
            fichero(c, e.id).writeText(j.toString())
            // Indexa e (al frente) y recorta a las más recientes para no crecer sin límite.
            val idx = (listOf(e.id to e.bbox) + indice(c).filterNot { it.first == e.id }).toMutableList()
            // Caps the index at 12 stations; the oldest ones fall off the end and their map files
            // are deleted too, ignoring delete failures.
            while (idx.size > 12) { idx.removeAt(idx.size - 1).let { runCatching { fichero(c, it.first).delete() } } }
            File(carpeta(c), "indice.json").writeText(buildJsonArray {
                idx.forEach { (id, b) -> addJsonObject { put("id", id); put("bbox", JsonArray(b.map { JsonPrimitive(it) })) } }
            }.toString())
        }
    }
}
