/*
 * Tracks in private preferences whether health-data consent is still missing, and sends the user's
 * acceptance to the server, clearing that flag only when the reply carries no error.
 */
package com.belradex.fitxo

import android.content.Context

object HealthConnectConsentimiento {
    private const val LLAVE = "consentimientoSaludFalta"

    /**
     * Reads false when the flag was never written.
     */
    fun falta(c: Context): Boolean =
        c.getSharedPreferences("fitxo", Context.MODE_PRIVATE).getBoolean(LLAVE, false)

    fun apuntar(c: Context, falta: Boolean) {
        c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)
            .edit().putBoolean(LLAVE, falta).apply()
    }

    suspend fun aceptar(c: Context, en: Boolean): String? = try {
        val respuesta = Red.post(
            "api/movil/salud-consentimiento",
            Red.obj("acepta" to true, "dispositivo" to CuentaLogica.dispositivo())
        )
        val error = respuesta.s("error")
        if (error != null) {
            error
        } else {
            apuntar(c, false)
            null
        }
    } catch (e: Exception) {
        // Any exception becomes its message, and the localized fallback is used only when it has
        // none.
        e.message ?: if (en) "Couldn't save it." else "No se ha podido guardar."
    }
}
