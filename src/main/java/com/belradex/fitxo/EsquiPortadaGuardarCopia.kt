package com.belradex.fitxo

import android.content.Context
import kotlinx.serialization.json.JsonObject

/**
 * Guarda una copia de los datos de la portada.
 */
internal suspend fun esquiPortadaGuardarCopia(context: Context, it: JsonObject) {
    // The "portada" key must match the one esquiPortadaLeerCopia reads.
    EsquiEstacionDatos.guardarCopia(context, "portada", it)
}
