/*
 * Turns the result of a resend request into screen state. A null result sets an error. Any number
 * clears the error, picks an info text and sets a cooldown deadline from the returned seconds.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlin.math.max

/** Pide que reenvíen el correo de confirmación y avisa, respetando el tiempo mínimo indicado. */
internal suspend fun reenviarConfirmacionYAvisar(
    correo: String,
    en: Boolean,
    trabajando: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    esperaHasta: MutableLongState
) {
    // Suspends until the request finishes; null counts as a failed send, and any number as a wait
    // in seconds.
    val segundos = CuentaLogica.reenviarConfirmacion(correo)
    // Cleared before branching, so the busy flag drops on both failure and success.
    trabajando.value = false
    if (segundos == null) {
        error.value = tx(en,
            "No he podido mandarlo. Inténtalo otra vez.", "Couldn't send it. Please try again.")
    } else {
        // Clears an earlier error so it is not left beside the new info message.
        error.value = null
        // A positive wait means a resend was refused for now; zero or less is reported as sent.
        info.value = if (segundos > 0) {
            tx(en,
                "Espera un poco para pedir otro.", "Wait a moment before requesting another.")
        } else {
            tx(en,
                "Te lo hemos vuelto a mandar. Mira también en correo no deseado.",
                "We've sent it again. Check your spam folder too.")
        }
        // The cooldown is never under 60 seconds: segundos 0 gives now + 60000 ms, segundos 90
        // gives now + 90000 ms.
        esperaHasta.longValue = System.currentTimeMillis() + max(segundos, 60) * 1000L
    }
}
