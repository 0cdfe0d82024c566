/*
 * A suspending entry point that hands the screen's keys and state holders on to cargar.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun cargaPantallaGentePA(
    que: MutableState<Int>,
    claves: List<String>,
    listas: SnapshotStateMap<Int, List<FilaGentePA>>,
    cuentas: MutableState<Pair<Int, Int>>,
    fallo: MutableState<String?>
) {
    // que is read only once, when the call starts.
    cargar(claves, listas, cuentas, fallo, que.value)
}
