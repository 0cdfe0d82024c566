package com.belradex.fitxo

import android.content.Context
import kotlinx.serialization.json.JsonObject

/**
 * Guarda la copia de una estación.
 */
fun guardarCopiaEstacion(contexto: Context, estacion: String, copia: JsonObject) {
    // The key comes from claveCopia, the same one leerCopiaEstacion reads.
    EsquiEstacionDatos.guardarCopia(contexto, EsquiInfoLogica.claveCopia(estacion), copia)
}
