package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Pide a Google un pase para el cliente web [clientId] con un nonce nuevo y, si llega, entra con él.
 * Si el usuario cancela no se muestra nada; si falla, se muestra el mensaje del fallo.
 */
internal suspend fun pedirPaseYHacer(
    context: Context,
    clientId: String,
    en: Boolean,
    alcance: CoroutineScope,
    trabajando: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    clave: MutableState<String?>,
    paseSalud: MutableState<String?>,
    pantalla: MutableState<PantallaCuenta>,
    email: MutableState<String?>,
    esperaHasta: MutableLongState,
) {
    // A fresh nonce for each attempt. The same value goes to pedirPase and later to
    // entrarGoogleRespuesta.
    val miNonce = CuentaGoogle.nonce()
    try {
        val pase = CuentaGoogle.pedirPase(context, clientId, miNonce, en)
        // hacer receives the call as a lambda, so the sign-in request runs inside hacer rather
        // than here.
        hacer(alcance, trabajando, error, info, context, en,
            clave, paseSalud, pantalla, email, esperaHasta,
            { entrarGoogleRespuesta(context, pase, miNonce) })
    } catch (e: CuentaGoogle.Cancelada) {
        // Cancelado por el usuario: no se avisa.
    } catch (e: CuentaGoogle.Fallo) {
        // Throwable.message can be null, in which case any earlier error is cleared.
        error.value = e.message
    }
}
