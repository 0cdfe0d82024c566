/*
 * Uploads a JPEG byte array to the backend as a POST, tagged with a site query parameter and
 * session, version, platform and language headers, and reports whether the server answered 200.
 * One lazily built OkHttpClient is shared by every call, and subir runs the blocking request on
 * the IO dispatcher, so any coroutine may call it.
 */
package com.belradex.fitxo

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Subida binaria de fotos de esquí al backend.
 */
object EsquiDirectorioSubida {

    /**
     * Built on first use and then reused by every upload, so OkHttp can pool connections.
     */
    private val cliente: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .build()
    }

    /**
     * Returns true only for status 200; any other code, including other 2xx, yields false.
     */
    suspend fun subir(c: Context, jpeg: ByteArray, sitio: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Trimming trailing slashes keeps exactly one slash before the path, so "base/"
                // and "base" give the same URL.
                val base = BuildConfig.SERVIDOR.trimEnd('/')
                val url = "$base/api/movil/esqui/fotos?sitio=${EsquiDirectorioLogica.codificar(sitio)}"
                // Si no se puede leer la clave de sesión se envía vacía
                val clave = runCatching { Sesion.clave(c) }.getOrNull()
                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer ${clave ?: ""}")
                    .header("X-FitOS-Version", "1.1.2")
                    .header("X-FitOS-Plataforma", "android")
                    .header("X-FitOS-Idioma-App", Idioma.actual(c))
                    .post(jpeg.toRequestBody("image/jpeg".toMediaType()))
                    .build()
                // execute blocks the IO thread, and use closes the response on every path.
                cliente.newCall(request).execute().use { response ->
                    response.code == 200
                }
            } catch (_: Throwable) {
                // Network, URL and header failures all become false, so callers cannot tell the
                // causes apart.
                false
            }
        }
}
