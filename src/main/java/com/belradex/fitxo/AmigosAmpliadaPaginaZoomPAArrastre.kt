/*
 * Installs the pointer handling for a zoomed page. Each gesture is handed to seguirGesto, which
 * gets the content and frame sizes, the callbacks and the shared zoom state.
 */
package com.belradex.fitxo

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal suspend fun PointerInputScope.gestosArrastre(
    contenido: Size,
    marco: Size,
    cambiaAcercada: (Boolean) -> Unit,
    cambiaBajar: (Float) -> Unit,
    densidad: Density,
    cerrar: () -> Unit,
    escala: MutableFloatState,
    mover: MutableState<Offset>,
    bajar: MutableFloatState,
) {
    // The block restarts once every pointer lifts, so a new gesture starts with fresh local state
    // in seguirGesto, such as its drag-down flag.
    awaitEachGesture {
        seguirGesto(contenido, marco, cambiaAcercada, cambiaBajar, densidad, cerrar, escala, mover, bajar)
    }
}
