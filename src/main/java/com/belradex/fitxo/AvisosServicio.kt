package com.belradex.fitxo

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch

/**
 * Recibe las fichas nuevas y los avisos de Firebase.
 */
class AvisosServicio : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val c = applicationContext
        // mandar suspends, so it is launched on ambitoApp. Without a session the new token is not
        // sent from here.
        if (Sesion.clave(c) != null) ambitoApp.launch { AvisosPush.mandar(c, token) }
    }

    override fun onMessageReceived(m: RemoteMessage) {
        // Título y texto llegan en la notificación o, si no, en los datos;
        // sin título no se pinta nada.
        val titulo = m.notification?.title ?: m.data["titulo"] ?: return
        // A missing body shows as empty text. A null route is turned into "/" by mostrar.
        AvisosPush.mostrar(applicationContext,
            titulo, m.notification?.body ?: m.data["texto"] ?: "", m.data["ruta"])
    }
}
