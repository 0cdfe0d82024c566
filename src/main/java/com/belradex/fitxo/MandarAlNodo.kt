package com.belradex.fitxo

import kotlinx.coroutines.tasks.await

/** Manda los datos al nodo del reloj, si lo hay; los fallos se ignoran. */
private suspend fun mandarAlNodo(contexto: android.content.Context, ruta: String, datos: kotlinx.serialization.json.JsonObject) {
    // Swallows every exception from either the node lookup or the send.
    runCatching {
        // Non-local return, so with no node it exits without sending.
        val nodo = RelojArranque.nodo(contexto) ?: return
        com.google.android.gms.wearable.Wearable.getMessageClient(contexto)
            .sendMessage(nodo, ruta, datos.toString().toByteArray()).await()
    }
}
