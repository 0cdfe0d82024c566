/*
 * Writes media bytes to a cache file, exposes it as a content URI through the app's FileProvider,
 * and hands it to Instagram. A story goes through ADD_TO_STORY and a feed post goes through SEND.
 * Both actions first check that Instagram is installed, then pin the intent to its package with a
 * read grant and start it as a new task, so any Context can launch it.
 */
package com.belradex.fitxo

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

// Comparte imágenes y vídeos directamente con la app de Instagram.
// Cada acción devuelve null si se lanzó o el texto de error a mostrar.
object InstagramA {
    const val PAQUETE = "com.instagram.android"

    /**
     * When en is true the English text is returned, otherwise the Spanish one; the actions below
     * take en from Idioma.en.
     */
    fun sinInstagram(en: Boolean): String = if (en) {
        "Instagram isn't installed on this phone. Install it from Google Play or use \"Share…\"."
    } else {
        "Instagram no está instalado en este móvil. Instálalo desde Google Play o usa «Compartir…»."
    }

    fun falloVideo(en: Boolean): String = if (en) {
        "I couldn't download the video for Instagram. Check your connection and try again."
    } else {
        "No he podido bajar el vídeo para Instagram. Comprueba la conexión y vuelve a probar."
    }

    fun instalado(c: Context): Boolean = try {
        // getPackageInfo throws when the package is absent, and any throwable here counts as not
        // installed.
        c.packageManager.getPackageInfo(PAQUETE, 0); true
    } catch (_: Throwable) { false }

    // Guarda los bytes en la caché ("fotos") y los expone por el FileProvider de la app.
    private fun fichero(c: Context, bytes: ByteArray, nombre: String): Uri {
        val dir = File(c.cacheDir, "fotos")
        dir.mkdirs()
        // Each kind of share uses a fixed file name, so every share overwrites the previous file
        // instead of adding new copies.
        val f = File(dir, nombre)
        f.writeBytes(bytes)
        return FileProvider.getUriForFile(c, c.packageName + ".archivos", f)
    }

    fun historia(c: Context, png: ByteArray): String? {
        val en = Idioma.en(c)
        if (!instalado(c))
            return sinInstagram(en)
        return try {
            val uri = fichero(c, png, "instagram-historia.png")
            val intent = Intent("com.instagram.share.ADD_TO_STORY")
                .setDataAndType(uri, "image/png")
                .setPackage(PAQUETE)
                .putExtra("source_application", c.packageName)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // This explicit grant to Instagram's package is given on top of the intent flag, which
            // covers the data URI.
            c.grantUriPermission(PAQUETE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            c.startActivity(intent)
            null
        } catch (_: Throwable) {
            // Any failure, including writing the file or resolving the URI, is reported to the
            // user as Instagram not being installed.
            sinInstagram(en)
        }
    }

    // Imagen o vídeo al feed mediante SEND.
    fun publicacion(c: Context, bytes: ByteArray, video: Boolean): String? {
        val en = Idioma.en(c)
        if (!instalado(c))
            return sinInstagram(en)
        return try {
            val uri = fichero(
                c, bytes,
                if (video) "instagram-reel.mp4" else "instagram-publicacion.png",
            )
            val intent = Intent(Intent.ACTION_SEND)
                .setType(if (video) "video/mp4" else "image/png")
                .setPackage(PAQUETE)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // SEND carries the URI in an extra, so setting clipData makes the read-permission flag
            // apply to that URI.
            intent.clipData = ClipData.newRawUri("FitXO", uri)
            c.startActivity(intent)
            null
        } catch (_: Throwable) {
            sinInstagram(en)
        }
    }
}
