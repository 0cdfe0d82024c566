// Stand-in for Firebase Cloud Messaging, whose project settings (what google-services would put in the
// resources) and Google's service can't be had here: the host's part of the start and of the tests
// initializes a FirebaseApp with stand-in options before the app starts (instalar), and a shadow of
// FirebaseMessaging (listed in robolectric.properties) answers the token request with a token made
// for this install, kept in the app's data so it stays the same for one install. Not part of the app.
package com.belradex.fitxo.anfitrion

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.events.Subscriber
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import com.google.firebase.inject.Provider
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FirebaseMessaging::class)
class MensajeriaFirebase {
    companion object {
        /** What FirebaseInitProvider does on a phone from the project's settings; an earlier test's FirebaseApp goes first. */
        fun instalar(c: Context) {
            FirebaseApp.getApps(c).forEach { it.delete() }
            FirebaseApp.initializeApp(c, FirebaseOptions.Builder().setApplicationId("1:1:android:fitxo")
                .setApiKey("prueba").setProjectId("fitxo-prueba").setGcmSenderId("1").build())
        }

        /** The app's FirebaseMessaging, which its registrar would put among the FirebaseApp's components. */
        @JvmStatic @Implementation
        fun getInstance(app: FirebaseApp): FirebaseMessaging =
            FirebaseMessaging::class.java.declaredConstructors.first { it.parameterCount == 9 }
                .apply { isAccessible = true }.newInstance(app, *arrayOfNulls(8)) as FirebaseMessaging
    }

    private lateinit var app: FirebaseApp

    /** Without the real constructor's work: its executors and the sync with Google's service. */
    @Implementation
    protected fun __constructor__(
        app: FirebaseApp, iid: FirebaseInstanceIdInternal?, transporte: Provider<*>?, eventos: Subscriber?,
        @ClassName("com.google.firebase.messaging.Metadata") metadatos: Any?,
        @ClassName("com.google.firebase.messaging.GmsRpc") rpc: Any?, a: Executor?, b: Executor?, c: Executor?,
    ) { this.app = app }

    /** The install's token: made at the first request and kept in the app's data. */
    @Implementation
    protected fun getToken(): Task<String> {
        val p = app.applicationContext.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        val ficha = p.getString("ficha", null)
            ?: "${UUID.randomUUID()}:${app.options.gcmSenderId}".also { p.edit().putString("ficha", it).commit() }
        return Tasks.forResult(ficha)
    }
}
