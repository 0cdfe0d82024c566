/*
 * Turns gallery picks or camera captures into downscaled JPEG bytes plus a small thumbnail, and
 * uploads JPEG bytes to the server's photo endpoint. The composable connects three activity-result
 * launchers (camera, single pick, multi-pick of up to six) to one shared preparation step. That
 * step decodes off the main thread and reports either the prepared photos or an error message. A
 * camera capture first gets a file URI in the cache directory, kept in saveable state until the
 * result arrives. Uploading is a separate call: subir runs on the IO dispatcher and returns the id
 * from the JSON reply, or null on any failure.
 */
package com.belradex.fitxo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Prepara fotos de comida y las sube a /api/movil/foto.
 */
object ComidaFotos {
    /**
     * Holds the compressed JPEG for upload and a thumbnail bitmap, which is the decoded bitmap
     * itself when that is already 300px or smaller on its larger side.
     */
    class Foto(val jpeg: ByteArray, val miniatura: Bitmap)

    /**
     * Built on first use and reused for every upload; the long write and read timeouts leave room
     * for large image bodies on slow links.
     */
    private val cliente by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Decodifica la imagen limitando el lado mayor a `lado` px y la comprime
     * a JPEG con calidad 80; además genera una miniatura de 300px.
     * Devuelve null si algo falla.
     */
    fun preparar(
        c: Context,
        uri: Uri,
        lado: Int = 1600,
    ): Foto? {
        return try {
            val fuente = ImageDecoder.createSource(c.contentResolver, uri)
            val bitmap =
                ImageDecoder.decodeBitmap(fuente) { dec, info, _ ->
                    val w = info.size.width
                    val h = info.size.height
                    val mayor = maxOf(w, h)
                    // Downscaling happens only when the larger side exceeds lado: a 4000x3000
                    // image with lado 1600 gives ratio 0.4 and a 1600x1200 target, while an
                    // 800x600 image decodes at full size.
                    if (mayor > lado) {
                        val ratio = lado.toFloat() / mayor
                        dec.setTargetSize(
                            (w * ratio).toInt().coerceAtLeast(1),
                            (h * ratio).toInt().coerceAtLeast(1),
                        )
                    }
                    // Bitmap en memoria de software, no de hardware.
                    dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            // Miniatura con el lado mayor de como mucho 300px.
            val escala = 300f / maxOf(bitmap.width, bitmap.height)
            val mini =
                if (escala < 1f) {
                    Bitmap.createScaledBitmap(
                        bitmap,
                        (bitmap.width * escala).toInt().coerceAtLeast(1),
                        (bitmap.height * escala).toInt().coerceAtLeast(1),
                        true,
                    )
                } else {
                    bitmap
                }
            Foto(out.toByteArray(), mini)
        } catch (_: Throwable) {
            null
        }
    }

    /** @return el id devuelto por el servidor, o null si falló. */
    @Suppress("RedundantSuspendModifier")
    suspend fun subir(
        c: Context,
        jpeg: ByteArray,
        tipo: String = "image/jpeg",
    ): String? =
        withContext(Dispatchers.IO) {
            try {
                // Sube con la clave de sesión y las cabeceras de la app.
                val sesion = Sesion.clave(c)
                // With no session key the Authorization header is still sent, with an empty token
                // after "Bearer ".
                val req =
                    Request.Builder()
                        .url(BuildConfig.SERVIDOR.trimEnd('/') + "/api/movil/foto")
                        .header("Authorization", "Bearer ${sesion ?: ""}")
                        .header("X-FitOS-Version", "1.1.2")
                        .header("X-FitOS-Plataforma", "android")
                        .header("X-FitOS-Idioma-App", Idioma.actual(c))
                        .post(jpeg.toRequestBody(tipo.toMediaType()))
                        .build()
                // use closes the response on every path, including the early null return for a
                // non-2xx status.
                cliente.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    // A missing body becomes an empty string, which fails to parse and is turned
                    // into null by the outer catch; a JSON root that is not an object also yields
                    // null.
                    val raiz = Red.json.parseToJsonElement(resp.body?.string() ?: "")
                    (raiz as? JsonObject)?.s("id")
                }
            } catch (_: Throwable) {
                null
            }
        }

    /** URI de un FileProvider para que la cámara escriba una foto. */
    fun ficheroCamara(c: Context): Uri {
        val dir = File(c.cacheDir, "fotos").apply { mkdirs() }
        // The millisecond timestamp in the name gives each capture its own file inside the fotos
        // cache folder, which mkdirs creates if absent.
        val f = File(dir, "camara-${System.currentTimeMillis()}.jpg")
        // The authority is the package name plus ".archivos"; if no FileProvider with that
        // authority is declared for the app, getUriForFile throws.
        return FileProvider.getUriForFile(c, "${c.packageName}.archivos", f)
    }
}

/**
 * Returns handles for taking a camera photo and for picking images; listo receives only the images
 * that prepared successfully, and fallo receives a message produced by tx.
 */
@Composable
fun rememberPedirFotos(
    fallo: (String) -> Unit = {},
    listo: (List<ComidaFotos.Foto>) -> Unit,
): PedirFotos {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Uri of the file the camera writes into while the capture is in progress
    var captura by rememberSaveable { mutableStateOf<Uri?>(null) }

    // Prepares all URIs on the Default dispatcher and drops the ones that fail; picking 3 with 1
    // unreadable calls listo with two photos, and fallo fires only when none succeed.
    fun preparar(uris: List<Uri>) {
        if (uris.isEmpty()) return
        scope.launch {
            val fotos = withContext(Dispatchers.Default) {
                uris.mapNotNull { uri -> ComidaFotos.preparar(context, uri) }
            }
            if (fotos.isEmpty()) {
                fallo(tx(context, "No he podido preparar la foto."))
            } else {
                listo(fotos)
            }
        }
    }

    val launcherCamara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { guardada ->
        val uri = captura
        // Cleared before the result is checked, so a cancelled capture leaves no old URI behind
        // for the next one.
        captura = null
        if (guardada && uri != null) preparar(listOf(uri))
    }
    val launcherFoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) preparar(listOf(uri))
    }
    // Capped at six items; a cancelled pick yields an empty list, which preparar ignores.
    val launcherFotos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 6),
    ) { uris -> preparar(uris) }

    fun tomarFoto() {
        // Failures while creating the file or launching the camera go to fallo instead of
        // propagating.
        runCatching {
            val uri = ComidaFotos.ficheroCamara(context)
            captura = uri
            launcherCamara.launch(uri)
        }.onFailure {
            fallo(tx(context, "No he podido abrir la cámara."))
        }
    }

    fun elegirFoto(cantidad: Int) {
        val opciones = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        // Launch failures here are caught without calling fallo; a cantidad of 0 or less still
        // opens the single-image picker.
        runCatching {
            if (cantidad <= 1) launcherFoto.launch(opciones)
            else launcherFotos.launch(opciones)
        }
    }

    // The first lambda starts a camera capture; the second opens the picker for the given count.
    return PedirFotos(
        { tomarFoto() },
        { cantidad -> elegirFoto(cantidad) },
    )
}
