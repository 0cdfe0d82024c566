/*
 * Runs a sync, then reports its outcome and bumps vuelta.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun pantallaSincronizar(
    c: Context,
    trabajando: MutableState<Boolean>,
    en: Boolean,
    aviso: MutableState<String?>,
    vuelta: MutableIntState
) {
    val resultado = HealthConnectSincronizar.sincronizar(c, 7)
    trabajando.value = false
    // A result that parses as an integer becomes a sent-count message through tx, and any other
    // text, or null, is shown unchanged.
    aviso.value = resultado?.toIntOrNull()?.let { numero ->
        tx(en, "$numero datos enviados", "$numero data points sent")
    } ?: resultado
    vuelta.intValue += 1
}
