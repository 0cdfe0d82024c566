package com.belradex.fitxo

import android.content.Context
import android.content.SharedPreferences

/**
 * El registro de qué entrenos ya se preguntaron por la foto, guardado en las
 * preferencias (como mucho los 40 últimos).
 */
object FotoPendiente {
    private const val LLAVE = "fotoEntreno.preguntadas"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)

    fun yaPreguntada(c: Context, id: String): Boolean =
        (prefs(c).getString(LLAVE, "") ?: "").split(",").contains(id)

    fun marcar(c: Context, id: String) {
        if (id.isEmpty() || yaPreguntada(c, id)) return
        // Splitting an empty string yields one empty entry, which is dropped here.
        val ids = (prefs(c).getString(LLAVE, "") ?: "").split(",").filter { it.isNotEmpty() } + id
        // Only the newest 40 ids are kept; older ones are forgotten and may be asked again.
        prefs(c).edit().putString(LLAVE, ids.takeLast(40).joinToString(",")).apply()
    }

    /** Si la ruta es la de un entreno en curso (sesión, GPS o meditación). */
    fun ocupada(ruta: String?): Boolean = ruta != null && (
        ruta.startsWith("/entrenar/sesion/") ||
        ruta.startsWith("/entrenar/gps/") ||
        ruta.startsWith("/entrenar/meditar"))
}
