package com.belradex.fitxo

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// Ilustraciones de Salud descargadas del servidor y cacheadas en memoria.
object SaludIlustraciones {
    private val memoria = ConcurrentHashMap<String, ImageBitmap>()
    private val cliente by lazy { OkHttpClient() }

    // Si está puesto, las rutas se resuelven aquí primero (sin red). Devuelve la
    // imagen, o null para seguir con la caché en memoria.
    var dePrueba: ((String) -> ImageBitmap?)? = null

    // Caché en memoria ya disponible para una ruta (no descarga nada).
    fun ya(ruta: String): ImageBitmap? {
        // The hook is checked before memory on every lookup; a null from it falls through to the
        // cache.
        dePrueba?.invoke(ruta)?.let { return it }
        return memoria[ruta]
    }

    // Una ilustración ya en memoria, o bajada bajo demanda (y guardada en memoria),
    // o null si no hay de dónde sacarla.
    suspend fun cargar(ruta: String): ImageBitmap? {
        ya(ruta)?.let { return it }
        return withContext(Dispatchers.IO) {
            // Any exception from the request, body or decoding becomes null here.
            val bmp = runCatching {
                // When absoluta gives no URL, null is returned without any request.
                val url = absoluta(ruta) ?: return@runCatching null
                cliente.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    val bytes = resp.body?.bytes() ?: return@runCatching null
                    // decodeByteArray returns null for bytes it cannot decode.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }
            }.getOrNull()
            // Only successful images are cached, so a failed path is downloaded again on the next
            // call; concurrent calls may both download, and the last write wins.
            if (bmp != null) memoria[ruta] = bmp
            bmp
        }
    }
}
