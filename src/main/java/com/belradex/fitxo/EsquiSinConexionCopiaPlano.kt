package com.belradex.fitxo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.RandomAccessFile

/**
 * Copia del plano 3D bajada al móvil, una carpeta por estación (`filesDir/esqui-plano3d/<estación>`)
 * con `indice.json`, el fichero único `plano.paquete` y `estado.json`, que se escribe lo último.
 * [leer] saca de ese paquete el trozo de cada fichero que pide la página.
 */
object EsquiSinConexionCopiaPlano {
    // El mapa de cada índice ya leído, por estación.
    private val mapas = HashMap<String, Map<String, Pair<Long, Long>>>()

    /** La carpeta de la estación; null si el id podría salirse de la carpeta. */
    fun carpeta(c: Context, estacion: String): File? =
        estacion.takeIf { EsquiSinConexionLogica.idValido(it) }
            ?.let { File(File(c.applicationContext.filesDir, "esqui-plano3d"), it) }

    /** Lo bajado, o null si no hay una copia completa. */
    fun estado(c: Context, estacion: String): EsquiSinConexionLogica.Estado? =
        carpeta(c, estacion)?.let { File(it, "estado.json") }?.takeIf { it.isFile }
            ?.let { runCatching { it.readText() }.getOrNull() }
            ?.let { EsquiSinConexionLogica.leerEstado(it) }

    /** Los bytes del fichero [rel] dentro del paquete bajado, o null si no está. */
    fun leer(c: Context, estacion: String, rel: String): ByteArray? {
        if (estado(c, estacion) == null) return null
        val dir = carpeta(c, estacion) ?: return null
        val mapa = synchronized(mapas) {
            mapas[estacion] ?: runCatching { File(dir, "indice.json").readText() }.getOrNull()
                ?.let { EsquiSinConexionLogica.leerIndice(it) }?.mapa()?.also { mapas[estacion] = it }
        } ?: return null
        val (desde, largo) = mapa[rel] ?: return null
        return runCatching {
            RandomAccessFile(File(dir, "plano.paquete"), "r").use { f ->
                ByteArray(largo.toInt()).also { f.seek(desde); f.readFully(it) }
            }
        }.getOrNull()
    }

    /** Olvida el índice leído, tras borrar o reemplazar la copia. */
    fun olvidar(estacion: String) {
        synchronized(mapas) { mapas.remove(estacion) }
    }

    /** La red de ahora: sin red, con datos (medida) o con wifi. */
    fun red(c: Context): EsquiSinConexionLogica.Red {
        val cm = c.getSystemService(ConnectivityManager::class.java)
        val capacidades = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val conectada = capacidades?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val medida = capacidades?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) != true
        return EsquiSinConexionLogica.red(conectada, medida)
    }
}
