/*
 * Awaits aceptar, then ends the busy state and either finishes or shows the error.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState

internal suspend fun consentimientoAceptar(
    aceptar: suspend () -> String?,
    listo: () -> Unit,
    trabajando: MutableState<Boolean>,
    error: MutableState<String?>
) {
    val fallo = aceptar()
    trabajando.value = false
    // Null means success.
    if (fallo == null) listo() else error.value = fallo
}
