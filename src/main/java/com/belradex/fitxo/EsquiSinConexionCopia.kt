package com.belradex.fitxo

import android.content.Context
import java.io.File

/**
 * Copia local de una estación, en una carpeta del almacenamiento de datos de
 * la app (`filesDir/esqui-sin-conexion`, en adelante `<base>`).
 *
 * * **Archivos:** `<base>/<estación>/<archivo>`.
 * * **Plano:** el PDF de la estación (`<base>/<estación>/plano.pdf`).
 * * **Portada:** `<base>/portada.json`.
 * * **Estado:** `<base>/<estación>/estado.json`.
 */
object EsquiSinConexionCopia {
    fun base(c: Context): File = File(c.applicationContext.filesDir, "esqui-sin-conexion")
    /**
     * Ids rejected by idValido give null, so no path is ever built from them.
     */
    fun carpeta(c: Context, id: String): File? = id.takeIf { EsquiSinConexionLogica.idValido(it) }
        ?.let { File(base(c), it) }

    /**
     * Null when there is no folder, no estado.json, the read fails, or leerEstadoEstacion rejects
     * the text.
     */
    fun estado(c: Context, id: String): EsquiSinConexionLogica.EstadoEstacion? =
        carpeta(c, id)?.let { d -> File(d, "estado.json").takeIf { it.isFile } }
            ?.let { runCatching { it.readText() }.getOrNull() }
            ?.let { EsquiSinConexionLogica.leerEstadoEstacion(it) }
    /** Archivo local de [ruta], null si la ruta no da una estación y un fichero válidos. */
    fun archivo(c: Context, ruta: String): File? {
        val nombre = EsquiSinConexionLogica.fichero(ruta) ?: return null
        val id = EsquiSinConexionLogica.estacion(ruta) ?: return null
        // Null when either the file name or the station cannot be taken from the route.
        return carpeta(c, id)?.let { File(it, nombre) }
    }

    /** Bytes del archivo copiado de [ruta], null si no hay copia o no se puede leer. */
    fun datos(c: Context, ruta: String): ByteArray? =
        archivo(c, ruta)?.takeIf { it.isFile }?.let { runCatching { it.readBytes() }.getOrNull() }
    /** PDF del plano guardado, null si no hay copia. */
    fun pdf(c: Context, id: String): File? =
        carpeta(c, id)?.let { File(it, "plano.pdf") }?.takeIf { it.isFile }
    fun guardarPortada(c: Context, json: String) {
        // The base folder is created first because writeText does not create parents. Failures are
        // swallowed, so an older portada may remain.
        runCatching { base(c).mkdirs(); File(base(c), "portada.json").writeText(json) }
    }
    /**
     * Null when the file is missing or cannot be read.
     */
    fun portada(c: Context): String? =
        runCatching { File(base(c), "portada.json").takeIf { it.isFile }?.readText() }.getOrNull()

    /** Bytes totales de los archivos bajo [d]. */
    fun bytes(d: File): Long = d.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
