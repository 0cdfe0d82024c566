package com.belradex.fitxo

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** Red con el servidor para las fotos y los vídeos de la sesión: bajar y subir
 *  fotos, borrarlas, subir vídeos sin cargarlos enteros en memoria y compartir
 *  la tarjeta con otras apps. */
object CompartirRed {

    private val cliente: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .build()
    }

    /** Una petición al servidor con la clave del usuario y las cabeceras de la app. */
    private fun peticion(c: Context, ruta: String): Request.Builder {
        val locale = Locale.getDefault()
        return Request.Builder()
            .url(BuildConfig.SERVIDOR.trimEnd('/') + "/" + ruta.trimStart('/'))
            .header("Authorization", "Bearer ${claveEntrenar(c) ?: ""}")
            .header("X-FitOS-Version", "1.1.2")
            .header("X-FitOS-Plataforma", "android")
            .header("X-FitOS-Android", "1.0")
            .header("X-FitOS-Build", "444399")
            .header("X-FitOS-Sistema", "android")
            .header(
                "X-FitOS-Unidades",
                if (setOf("US", "LR", "MM").contains(locale.country)) "imperial" else "metrico",
            )
            .header("X-FitOS-Locale", locale.toLanguageTag())
            .header("X-FitOS-Idioma-App", Idioma.actual(c))
            .header("X-FitOS-Region", locale.country)
    }

    /** Bajar una imagen. Devuelve los bytes o null si falla. */
    suspend fun imagen(c: Context, ruta: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            cliente.newCall(peticion(c, ruta).get().build()).execute().use { resp ->
                if (!resp.isSuccessful) null else resp.body?.bytes()
            }
        }.getOrNull()
    }

    /** Subir una foto de la sesión en base64. */
    suspend fun subirFoto(sesionId: String, jpeg: ByteArray): JsonObject {
        return Red.post(
            "api/movil/sesion-foto",
            Red.obj("sesionId" to sesionId, "imagen" to Base64.encodeToString(jpeg, Base64.NO_WRAP)),
        )
    }

    /** Borrar una foto guardada. */
    suspend fun borrar(fotoId: String): JsonObject =
        Red.post("api/movil/sesion-foto", Red.obj("accion" to "borrar", "fotoId" to fotoId))

    /** Subir un vídeo directamente, sin levantarlo entero a memoria. */
    suspend fun subirVideo(c: Context, sesionId: String, uri: Uri): JsonObject {
        return withContext(Dispatchers.IO) {
            val cr = c.contentResolver
            val largo = runCatching { cr.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: -1L
            val tipo = cr.getType(uri) ?: "video/mp4"
            val cuerpo = object : RequestBody() {
                override fun contentType() = tipo.toMediaType()
                override fun contentLength() = largo
                override fun writeTo(sink: BufferedSink) {
                    cr.openInputStream(uri)?.use { sink.writeAll(it.source()) }
                }
            }
            cliente.newCall(
                peticion(c, "api/movil/sesion-video?sesionId=${Uri.encode(sesionId)}").post(cuerpo).build()
            ).execute().use { resp ->
                val texto = resp.body?.string()
                val json: JsonObject = runCatching { Red.json.parseToJsonElement(texto ?: "").jsonObject }.getOrDefault(JsonObject(emptyMap()))
                if (!resp.isSuccessful) {
                    val codigo = resp.code
                    val mensaje = json.s("error") ?: if (Idioma.en(c)) "The server answered $codigo." else "El servidor ha contestado $codigo."
                    throw Red.Fallo(codigo, mensaje)
                }
                json
            }
        }
    }

    /** Duración del vídeo en segundos, o null si no se puede leer. */
    fun duracion(c: Context, uri: Uri): Double? {
        return runCatching {
            val mmr = MediaMetadataRetriever()
            mmr.setDataSource(c, uri)
            val ms = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            mmr.release()
            ms?.let { it / 1000.0 }
        }.getOrNull()
    }

    /** Compartir la tarjeta en PNG con otras apps; los fallos se ignoran. */
    fun compartir(c: Context, png: ByteArray, formato: String) {
        try {
            val carpeta = File(c.cacheDir, "fotos").apply { mkdirs() }
            val archivo = File(carpeta, "fitxo-$formato.png").apply { writeBytes(png) }
            val u = FileProvider.getUriForFile(c, c.packageName + ".archivos", archivo)
            val i = Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .apply { clipData = ClipData.newRawUri("", u) }
            c.startActivity(
                Intent.createChooser(i, if (Idioma.en(c)) "Share" else "Compartir")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Throwable) {}
    }

    /** Avisa al servidor de que se descarta la foto pendiente de esta sesión. */
    suspend fun ahoraNo(sesionId: String) {
        runCatching {
            Red.post("api/movil/foto-pendiente", Red.obj("accion" to "descartar", "sesionId" to sesionId))
        }
    }

    /** Un fichero nuevo del caché donde grabar un vídeo. */
    fun ficheroVideo(c: Context): Uri {
        val dir = File(c.cacheDir, "fotos").apply { mkdirs() }
        return FileProvider.getUriForFile(
            c, c.packageName + ".archivos", File(dir, "video-${System.currentTimeMillis()}"),
        )
    }
}
