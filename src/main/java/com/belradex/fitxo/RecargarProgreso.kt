package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** Recarga los datos con `cargar`, marcando `recargando` mientras dura la carga. */
internal suspend fun recargarProgreso(
    d: MutableState<JsonObject?>,
    fallo: MutableState<String?>,
    recargando: MutableState<Boolean>,
) {
    // Set before the call so the flag covers the whole load.
    recargando.value = true
    cargar(d, fallo)
    recargando.value = false
}
