/*
 * Runs the entry sync, then clears trabajando and increments vuelta so composables reading that
 * counter are recomposed.
 */
package com.belradex.fitxo

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun pantallaPedir(
    c: Context,
    trabajando: MutableState<Boolean>,
    vuelta: MutableIntState
) {
    HealthConnectSincronizar.alEntrar(c)
    trabajando.value = false
    vuelta.intValue += 1
}
