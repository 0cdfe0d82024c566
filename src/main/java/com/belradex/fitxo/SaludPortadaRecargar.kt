package com.belradex.fitxo

import androidx.compose.runtime.MutableState

/** Marca la portada como refrescando mientras dura la recarga. */
internal suspend fun saludPortadaRecargar(recargar: suspend () -> Unit, refrescando: MutableState<Boolean>) {
    // Set before the call so the indicator covers the whole reload.
    refrescando.value = true
    try {
        recargar()
    } finally {
        refrescando.value = false
    }
}
