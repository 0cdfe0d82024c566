// Stand-in for Google's credential provider (Play services), which Robolectric lacks: a plain
// Credential Manager provider that answers a "Sign in with Google" request with an ID token for a
// test account, carrying the request's nonce. It is registered in the package manager the way the
// provider library's manifest entry is on a device. Not part of the app.
package com.belradex.fitxo.anfitrion

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.robolectric.Shadows

class CuentaGoogleDePrueba(@Suppress("UNUSED_PARAMETER") c: Context) : CredentialProvider {
    companion object {
        /** The Google account on the "phone"; null = none, "" = the user closes the sheet. */
        @Volatile var cuenta: String? = "google@fitxo.test"
        @Volatile var nombre: String = "Gala Google"

        /** Registers the provider for [c]'s package (call after the application exists). */
        fun instalar(c: Context) {
            Shadows.shadowOf(c.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = c.packageName
                name = "com.belradex.fitxo.anfitrion.ProveedorCredenciales"
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", CuentaGoogleDePrueba::class.java.name)
                }
            })
        }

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

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val opcion = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val email = cuenta
        executor.execute {
            when {
                opcion == null || email == null -> callback.onError(NoCredentialException())
                email.isEmpty() -> callback.onError(GetCredentialCancellationException())
                else -> {
                    val credencial = GoogleIdTokenCredential.Builder().setId(email).setDisplayName(nombre)
                        .setIdToken(pase(email, nombre, opcion.nonce, opcion.serverClientId)).build()
                    callback.onResult(GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credencial.data)))
                }
            }
        }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
