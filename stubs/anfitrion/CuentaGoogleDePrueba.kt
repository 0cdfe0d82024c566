// Stand-in for the phone's Credential Manager service with Google's provider behind it, which
// Robolectric lacks (its android.credentials.CredentialManager never answers): a shadow that answers
// a "Sign in with Google" request with an ID token for a test account, carrying the request's nonce
// and client id. Registered in src/test/resources/robolectric.properties. Not part of the app.
package com.belradex.fitxo.anfitrion

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class CuentaGoogleDePrueba {
    companion object {
        /** The Google account on the "phone"; null = none, "" = the user closes the sheet. */
        @JvmStatic @Volatile var cuenta: String? = "google@fitxo.test"
        @JvmStatic @Volatile var nombre: String = "Gala Google"

        /** An unsigned JWT whose payload is what a backend reads: email, name, nonce, aud. */
        fun pase(email: String, nombre: String, nonce: String?, cliente: String): String {
            val b64 = Base64.getUrlEncoder().withoutPadding()
            val carga = buildString {
                append("{\"iss\":\"https://accounts.google.com\",\"aud\":\"").append(cliente)
                append("\",\"email\":\"").append(email).append("\",\"name\":\"").append(nombre).append('"')
                if (nonce != null) append(",\"nonce\":\"").append(nonce).append('"')
                append('}')
            }
            return b64.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." + b64.encodeToString(carga.toByteArray()) + ".prueba"
        }
    }

    @Implementation
    protected fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val opcion = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?.let { GetSignInWithGoogleOption.createFrom(it.credentialRetrievalData) }
        val email = cuenta
        executor.execute {
            when {
                opcion == null || email == null ->
                    callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account"))
                email.isEmpty() -> callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Closed"))
                else -> {
                    val g = GoogleIdTokenCredential.Builder().setId(email).setDisplayName(nombre)
                        .setIdToken(pase(email, nombre, opcion.nonce, opcion.serverClientId)).build()
                    callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, g.data)))
                }
            }
        }
    }
}
