package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable

import java.util.Locale

/** Utilidades para abrir cosas del directorio desde Android (`Context`). */
internal object EsquiDirectorioAbrir {

    /** Abre una URL (`https://...`) o un enlace `tel:`/`mailto:` con la app adecuada. */
    fun url(c: Context, u: String) {
        // A tel: link opens the dialer with the number, without placing the call.
        val accion = when {
            u.startsWith("tel:") -> Intent.ACTION_DIAL
            u.startsWith("mailto:") -> Intent.ACTION_SENDTO
            else -> Intent.ACTION_VIEW
        }
        // NEW_TASK lets a context that is not an Activity start it; if no app can handle the link,
        // the failure is swallowed.
        runCatching {
            c.startActivity(Intent(accion, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Abre la ruta hasta un punto ("¿Cómo llegar?") con un selector del sistema que parte de la URL
     * de Google y ofrece además Waze. Si el selector no se puede abrir, se abre directamente la URL.
     */
    fun comoLlegar(c: Context, lat: Double, lon: Double, aPie: Boolean, titulo: String) {
        val httpUri = EsquiDirectorioLogica.urlGoogle(lat, lon, aPie)
        val httpIntent = Intent(Intent.ACTION_VIEW, Uri.parse(httpUri))
        // Intent inicial adicional: Waze.
        val coords = "%.6f,%.6f".format(Locale.US, lat, lon)
        // Locale.US keeps a dot decimal point; a comma locale would break the coordinates.
        val wazeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=$coords&navigate=yes"))
        val chooser = Intent.createChooser(httpIntent, titulo)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(wazeIntent))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the chooser fails, the plain URL is tried, and a second failure is ignored.
        runCatching { c.startActivity(chooser) }
            .onFailure {
                runCatching { c.startActivity(httpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
    }
}
