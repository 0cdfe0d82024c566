package com.belradex.fitxo

import android.content.Context
import android.net.Uri
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/** Lectura del nivel de alerta que publica el Reloj vía el Data Layer (la ruta `/fitxo/senal`).
 *  Vigencia corta: pasada, el evento se ignora. */
internal object RelojSenal {
    /** Ruta del item del Data Layer con la última marca. */
    const val RUTA = "/fitxo/senal"
    /** Vigencia de un evento (s): pasado, se ignora. */
    const val VIGENCIA_S = 90.0

    /** Nivel contenido en un JSON crudo (clave `nivel`, marca en `t`), limitado a 0..3. Puro. */
    fun leer(datos: ByteArray?, ahoraS: Double): Int? {
        val obj = runCatching {
            // This return exits leer itself, so missing bytes give null just as malformed JSON
            // does.
            Red.json.parseToJsonElement(String((datos ?: return null), Charsets.UTF_8)) as? JsonObject
        }.getOrNull() ?: return null
        val nivel = (obj["nivel"] as? JsonPrimitive)?.intOrNull ?: return null
        val t = (obj["t"] as? JsonPrimitive)?.doubleOrNull ?: return null
        val edad = ahoraS - t
        // A mark up to 60 s ahead of this clock still counts; one older than VIGENCIA_S (90 s) is
        // dropped.
        if (edad > VIGENCIA_S || edad < -60) return null
        return nivel.coerceIn(0, 3)
    }

    /** Nivel más alto de los eventos recientes del Reloj, o `null` si no hay (o son viejos).
     *  Tolera Wear OS ausente o fallos del Data Layer. */
    suspend fun nivel(c: Context): Int? = runCatching {
        val buffer = Wearable.getDataClient(c.applicationContext)
            .getDataItems(Uri.Builder().scheme("wear").path(RUTA).build())
            .await()
        try {
            val ahora = System.currentTimeMillis() / 1000.0
            // The highest level wins; no valid item gives null.
            buffer.mapNotNull { leer(it.data, ahora) }.maxOrNull()
        } finally {
            // The buffer is released even when reading an item throws.
            buffer.release()
        }
    }.getOrNull()
}
