/*
 * Fetches the "portada" copy via EsquiEstacionDatos.leerCopia; the result can be null.
 */
package com.belradex.fitxo

import android.content.Context
import kotlinx.serialization.json.JsonObject

internal suspend fun esquiPortadaLeerCopia(context: Context): JsonObject? =
    EsquiEstacionDatos.leerCopia(context, "portada")
