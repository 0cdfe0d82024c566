package com.belradex.fitxo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.wear.remote.interactions.RemoteActivityHelper
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.TimeUnit

/**
 * Abre el gym del reloj para una sesión del teléfono.
 *
 * [toca] decide si una sesión merece abrir el gym; [alVerSesion] lo hace una vez por sesión
 * (recordada en preferencias) y [abrirSesion] lo abre por Remote Activity en cada reloj con FitXO.
 */
object RelojGym {
    private const val LLAVE_ABIERTA = "reloj.sesion"

    /** URI que abre el gym en el reloj. */
    const val URI_RELOJ = "fitxo://reloj/gym"

    /**
     * SupervisorJob keeps one failed launch from cancelling later ones. IO suits the blocking
     * get() calls.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Extra de la sesión: su `id` y la hora en segundos. */
    fun extraSesion(id: String, ahoraMs: Long): JsonObject = buildJsonObject {
        // Milliseconds become fractional seconds. For example, 90_500 ms becomes 90.5.
        put("sesion", buildJsonObject { put("id", id); put("t", ahoraMs / 1000.0) })
    }

    /** ¿Esta sesión abre el gym? En curso, sin ruta, con id no vacío y distinto del ya abierto. */
    fun toca(s: JsonObject?, id: String, yaAbierta: String?): Boolean {
        if (s == null || !s.b("enCurso")) return false
        // Only an absent key or JSON null counts as having no route. Any other value stops the gym
        // from opening.
        if (s["ruta"] !is JsonNull && s["ruta"] != null) return false
        return id.isNotEmpty() && id != yaAbierta
    }

    /** Abre el gym una sola vez por sesión: la llave guarda el id de la última abierta. */
    fun alVerSesion(c: Context, s: JsonObject?, id: String) {
        val prefs = c.getSharedPreferences("fitxo", Context.MODE_PRIVATE)
        // The id is saved before the remote launch, so a failed launch is not retried for the same
        // session.
        if (!toca(s, id, prefs.getString(LLAVE_ABIERTA, null))) return
        prefs.edit().putString(LLAVE_ABIERTA, id).apply()
        abrirSesion(c, id)
    }

    /** Publica el extra de la sesión, pide refrescar el gym y lo abre en cada reloj con FitXO cerca. */
    fun abrirSesion(c: Context, id: String) {
        val app = c.applicationContext
        // The extra and the refresh are sent whether or not any watch turns out to be reachable.
        RelojEnlace.publicar(app, extraSesion(id, System.currentTimeMillis()))
        RelojEnlace.mando(app, "refrescarGym")
        alcance.launch {
            // Errors from the capability lookup are swallowed here and are not logged.
            runCatching {
                val cap = Wearable.getCapabilityClient(app).getCapability("fitxo_reloj", CapabilityClient.FILTER_REACHABLE).await()
                if (cap.nodes.isEmpty()) {
                    // Ningún reloj con FitXO alcanzable: solo se registra.
                    Log.i("FitXO", "reloj: gym sin abrir en el reloj (ningún reloj con FitXO cerca), sesión $id")
                    return@launch
                }
                val ex = java.util.concurrent.Executors.newSingleThreadExecutor()
                val helper = RemoteActivityHelper(app, ex)
                val intent = Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.parse(URI_RELOJ))
                for (n in cap.nodes) {
                    // Watches are tried one after another with up to 15 s each. A failure or
                    // timeout on one is logged, and the loop moves on.
                    runCatching { helper.startRemoteActivity(intent, n.id).get(15L, TimeUnit.SECONDS) }
                        .onSuccess { Log.i("FitXO", "reloj: gym abierto en ${n.displayName}, sesión $id") }
                        .onFailure { Log.i("FitXO", "reloj: no se abrió el gym en ${n.displayName} (${it.message})") }
                }
                ex.shutdown()
            }
        }
    }

    /** Pide al reloj que refresque el gym. */
    fun cambio(c: Context) = RelojEnlace.mando(c, "refrescarGym")

    /** Avisa al reloj del fin del entreno. */
    fun fin(c: Context) = RelojEnlace.finEntreno(c)
}
