package com.belradex.fitxo

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.SecureRandom
import java.util.Base64

/**
 * Entrar con Google: con Credential Manager sale el panel nativo en el que
 * se elige la cuenta, y de ahí se saca un pase firmado.
 */
internal object CuentaGoogle {

    /**
     * El id del cliente web de Google que da el servidor, o nulo si no está
     * disponible, no llega o no tiene forma de id de cliente de Google.
     */
    suspend fun clienteWeb(): String? = try {
        val r = Red.get("api/movil/google")
        if (r.b("disponible"))
            // Any other shape of id is treated like an unavailable service and gives null.
            r.s("clientId")?.takeIf { it.endsWith(".apps.googleusercontent.com") }
        else null
    } catch (_: Throwable) { null }

    /** Un nonce nuevo y aleatorio, en Base64 para URL y sin relleno. */
    fun nonce(): String {
        // 24 random bytes encode to exactly 32 characters, so no padding is ever needed.
        val b = ByteArray(24)
        SecureRandom().nextBytes(b)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    class Cancelada : Exception()
    class Fallo(mensaje: String) : Exception(mensaje)

    /**
     * El pase que ha firmado Google, o nada más que esto: `Cancelada` si se
     * ha cerrado a posta y `Fallo` cuando no hay por dónde tirar.
     */
    suspend fun pedirPase(
        context: Context,
        clientId: String,
        nonce: String,
        isEnglish: Boolean,
    ): String {
        // El panel se abre sobre la actividad que hay detrás del contexto.
        val actividad = context.actividad()
            ?: throw Fallo(
                if (isEnglish) "Couldn't open Google." else "No he podido abrir Google.",
            )
        val opcion = GetSignInWithGoogleOption.Builder(clientId)
            .setNonce(nonce)
            .build()
        val peticion = GetCredentialRequest.Builder()
            .addCredentialOption(opcion)
            .build()
        return try {
            // The panel is opened from an Activity, so the manager is created and called with it.
            val respuesta = CredentialManager.create(actividad).getCredential(actividad, peticion)
            val credencial = respuesta.credential
            // A Fallo thrown here is not a GetCredentialException, so it passes the catches below
            // unchanged.
            if (
                credencial is CustomCredential &&
                credencial.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) GoogleIdTokenCredential.createFrom(credencial.data).idToken
            else throw Fallo(
                if (isEnglish) "Google didn't return the pass. Try again."
                else "Google no ha devuelto el pase. Inténtalo otra vez.",
            )
        } catch (_: GetCredentialCancellationException) {
            // Kept apart from Fallo so the caller can tell a closed panel from an error.
            throw Cancelada()
        } catch (_: NoCredentialException) {
            throw Fallo(
                if (isEnglish) "There's no Google account on this phone."
                else "No hay ninguna cuenta de Google en este móvil.",
            )
        } catch (_: GetCredentialException) {
            // Catches every other credential error, so it must stay after the two narrower catches
            // above.
            throw Fallo(
                if (isEnglish) "Google couldn't confirm it." else "Google no ha podido confirmarlo.",
            )
        }
    }

    /**
     * Walks down the ContextWrapper chain to the Activity. Returns null when it reaches a base
     * that is neither, such as an application context.
     */
    private fun Context.actividad(): Activity? {
        var c: Context = this
        while (c !is Activity) {
            if (c !is ContextWrapper) return null
            c = c.baseContext
        }
        return c as Activity
    }
}
