/*
 * Puts the output JSON and a timestamp into one body and sends it as a request to the given node
 * on /fitxo/salida, then returns the reply bytes.
 */
package com.belradex.fitxo

import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.put

/** Manda la salida al reloj por /fitxo/salida y devuelve su respuesta. */
private suspend fun enviarSalidaReloj(contexto: android.content.Context, nodo: String, salida: kotlinx.serialization.json.JsonObject): ByteArray {
    val cliente = com.google.android.gms.wearable.Wearable.getMessageClient(contexto)
    val cuerpo = kotlinx.serialization.json.buildJsonObject {
        put("salida", salida)
        // t is Unix time in seconds as a double; for example, 1500 ms gives 1.5.
        put("t", System.currentTimeMillis() / 1000.0)
    }.toString().toByteArray()
    // await suspends until the request Task completes, and throws if it fails.
    return cliente.sendRequest(nodo, "/fitxo/salida", cuerpo).await()
}
