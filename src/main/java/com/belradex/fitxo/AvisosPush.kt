package com.belradex.fitxo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Avisos del sistema: canal {@code avisos}, ficha de Firebase y ruta de
 * apertura desde la notificación.
 *
 * Todo lo que toca Firebase va dentro de un try con [Throwable].
 */
object AvisosPush {

    private const val PREFS = "fitxo_avisos"
    const val CANAL = "avisos"
    const val PERMISO = "android.permission.POST_NOTIFICATIONS"

    /** ¿Está Firebase enlazado en esta compilación? */
    fun firebaseListo(c: Context): Boolean = try {
        FirebaseApp.getApps(c).isNotEmpty()
    } catch (_: Throwable) { false }

    /** Última ficha registrada. */
    fun ficha(c: Context): String?
        = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("ficha", null)

    /** El canal hay que crearlo una vez; si ya existe se queda tal cual. */
    fun crearCanal(c: Context) {
        val en = Idioma.en(c)
        val canal = NotificationChannel(
            CANAL,
            if (en) "Notifications" else "Avisos",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = if (en)
                "Reminders from your plan, your friends' reactions and requests"
            else
                "Recordatorios del plan, reacciones de tus amigos y solicitudes"
        }
        c.getSystemService(NotificationManager::class.java)?.createNotificationChannel(canal)
    }

    /**
     * Below API 33 there is no runtime permission, so this is always false.
     */
    fun faltaPermiso(c: Context): Boolean = Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(c, PERMISO) != PackageManager.PERMISSION_GRANTED

    /** Pide la ficha a Firebase y la sube, pero solo si hay sesión viva. */
    suspend fun registrar(c: Context) {
        // Without Firebase or a session, no channel is created and no token is requested.
        if (!firebaseListo(c) || Sesion.clave(c) == null) return
        crearCanal(c)
        // The listener resumes exactly once. A failed task or a throw gives null, and then nothing
        // is uploaded.
        val ficha = suspendCancellableCoroutine<String?> { cont ->
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                    cont.resume(if (t.isSuccessful) t.result else null)
                }
            } catch (_: Throwable) { cont.resume(null) }
        } ?: return
        mandar(c, ficha)
    }

    suspend fun mandar(c: Context, ficha: String) {
        val ok = try {
            Red.post("api/movil/push", Red.obj(
                "token" to ficha, "plataforma" to "android")).b("ok")
        } catch (_: Throwable) { false }
        // The token is stored only after the server answers ok, so ficha() returns the last
        // accepted one. A failure keeps the previous value.
        if (ok) c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("ficha", ficha).apply()
    }

    // ── apertura por la notificación ────────────────────────────────────────

    /** La ruta pendiente de abrir. */
    val rutaPendiente: MutableState<String?> = mutableStateOf<String?>(null)

    /** La notificación trae la ruta como “ruta” en los extras. */
    fun alAbrir(i: Intent?) {
        // Only routes starting with "/" are taken. A missing or other value leaves both the extras
        // and the pending route untouched.
        val ruta = i?.getStringExtra("ruta")?.takeIf { it.startsWith("/") } ?: return
        rutaPendiente.value = ruta
        // Una vez tomada, se quita de los extras.
        i.removeExtra("ruta")
    }

    /** Lee y vacía la ruta pendiente. */
    fun tomar(): String? = rutaPendiente.value.also { rutaPendiente.value = null }

    /** Pinta la notificación. El id sale de la hora, así cada aviso es uno nuevo. */
    fun mostrar(c: Context, titulo: String, texto: String, ruta: String?) {
        if (faltaPermiso(c)) return
        crearCanal(c)
        val intent = Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("ruta", ruta ?: "/")
        // The request code comes from the route, or from the title when there is no route. Two
        // notifications with the same route share one PendingIntent, and FLAG_UPDATE_CURRENT gives
        // it the newer extras. FLAG_IMMUTABLE is required from Android 12.
        val abrir = PendingIntent.getActivity(c, (ruta ?: titulo).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notif = NotificationCompat.Builder(c, CANAL)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setColor(0xFF02A092.toInt())
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setAutoCancel(true)
            .setContentIntent(abrir)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        try {
            // The id is the millis modulo Int.MAX_VALUE, so it fits in a non-negative Int. Two
            // notifications shown in the same millisecond would replace each other.
            NotificationManagerCompat.from(c)
                .notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notif)
        } catch (_: Throwable) { /* llamada sin permiso: ya se comprobó */ }
    }
}
