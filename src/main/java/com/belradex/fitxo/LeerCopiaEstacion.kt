package com.belradex.fitxo

import android.content.Context
import kotlinx.serialization.json.JsonObject

/**
 * Lee la copia guardada de una estación.
 */
fun leerCopiaEstacion(contexto: Context, estacion: String): JsonObject? {
    // The result may be null. The key matches the one guardarCopiaEstacion writes.
    return EsquiEstacionDatos.leerCopia(contexto, EsquiInfoLogica.claveCopia(estacion))
}
