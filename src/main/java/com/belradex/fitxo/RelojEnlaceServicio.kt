package com.belradex.fitxo

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import kotlinx.serialization.json.jsonObject

/**
 * Servicio de escucha de las peticiones y mensajes del reloj (`WearableListenerService`).
 *
 * `onMessageReceived` deja la carga en vivo en [RelojEnlace.vivo] y, ante un cambio, suelta la
 * hora en [RelojEnlace.cambios]; el resto de rutas lo atiende [RelojArranque].
 */
class RelojEnlaceServicio : WearableListenerService() {

    // Primero las peticiones de arranque; si no lo son, solo se atiende la de la clave.
    override fun onRequest(nodo: String, ruta: String, datos: ByteArray): Task<ByteArray>? {
        // atender returns null for routes it does not handle, so start requests are checked before
        // the key route.
        RelojArranque.atender(applicationContext, ruta, datos)?.let { return Tasks.forResult(it) }
        // Si no se puede preparar la clave, se responden bytes vacíos.
        if (ruta != "/fitxo/pideClave") return null
        // If preparing the key fails, an empty array is sent, so the watch still gets a completed
        // reply.
        val bytes = runCatching { RelojEnlace.respuestaPideClave(applicationContext) }.getOrDefault(ByteArray(0))
        return Tasks.forResult(bytes)
    }

    override fun onMessageReceived(m: MessageEvent) {
        when (m.path) {
            "/fitxo/vivo" -> {
                // A malformed body stores null in vivo, replacing the previous payload instead of
                // keeping it.
                val obj = runCatching { Red.json.parseToJsonElement(String(m.data, Charsets.UTF_8)).jsonObject }.getOrNull()
                RelojEnlace.vivo.value = obj
                RelojEspejo.recibido(applicationContext, obj)
            }
            "/fitxo/cambio" ->
                RelojEnlace.cambios.tryEmit(System.currentTimeMillis())
            else ->
                // El resto de rutas son mensajes de arranque.
                RelojArranque.mensaje(applicationContext, m.path, m.data)
        }
    }
}
