/*
 * Builds the server path for the body-share image and saves a PNG into Pictures/FitXO through
 * MediaStore on the IO dispatcher. Saving inserts a pending row, writes the bytes and only then
 * clears the pending flag. Any failure returns false instead of throwing.
 */
package com.belradex.fitxo

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Endpoint del compartir-cuerpo + guardado del PNG en la galería (MediaStore).
object CompartirCuerpoLogica {
    /**
     * Any value other than exactly "vertical" maps to "cuadrado", so "Vertical" or "" gives
     * formato=cuadrado.
     */
    fun ruta(formato: String) =
        "api/movil/compartir-cuerpo?formato=${if (formato == "vertical") "vertical" else "cuadrado"}"

    /** Guarda el PNG en la galería (Pictures/FitXO) vía MediaStore (Android 10+). true si OK. */
    suspend fun guardarEnGaleria(c: Context, png: ByteArray, formato: String): Boolean = withContext(Dispatchers.IO) {
        // RELATIVE_PATH and IS_PENDING exist only from API 29, so older devices get false here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@withContext false
        runCatching {
            val v = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "fitxo-cuerpo-$formato-${System.currentTimeMillis()}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/FitXO")
                // While pending, other apps do not see the entry until the bytes are written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val r = c.contentResolver
            val uri = r.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v) ?: return@runCatching false
            // A null stream and a write that throws both count as not written.
            val escrito = runCatching { r.openOutputStream(uri)?.use { it.write(png) } != null }.getOrDefault(false)
            // This removes the empty placeholder row so the gallery has no broken entry.
            if (!escrito) { r.delete(uri, null, null); return@runCatching false }
            // The values are cleared first, so the update changes only IS_PENDING, which publishes
            // the image.
            v.clear(); v.put(MediaStore.Images.Media.IS_PENDING, 0)
            r.update(uri, v, null, null)
            true
        }.getOrDefault(false)
    }
}
