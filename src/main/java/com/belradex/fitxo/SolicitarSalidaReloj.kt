/*
 * Sends the output plus a send-time stamp to one watch node as a request on /fitxo/salida and
 * suspends until the reply bytes arrive.
 */
package com.belradex.fitxo

import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.put

/** Entrega la salida al reloj por /fitxo/salida y espera su respuesta. */
internal suspend fun solicitarSalidaReloj(contexto: android.content.Context, nodo: String, salida: kotlinx.serialization.json.JsonObject): ByteArray {
    val cliente = com.google.android.gms.wearable.Wearable.getMessageClient(contexto)
    val cuerpo = kotlinx.serialization.json.buildJsonObject {
        put("salida", salida)
        // Whole milliseconds divided by 1000.0 give fractional seconds, such as 2.25 for 2250 ms.
        put("t", System.currentTimeMillis() / 1000.0)
    }.toString().toByteArray()
    // A failed Task makes await throw, so callers must handle the error.
    return cliente.sendRequest(nodo, "/fitxo/salida", cuerpo).await()
}
