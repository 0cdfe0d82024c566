/*
 * On a double tap, ZoomPA.trasDobleToque picks the new scale from the current one, the offset goes
 * back to zero, and cambiaAcercada reports whether the result is above 1.01.
 */
package com.belradex.fitxo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectZoomTap(cambiaAcercada: (Boolean) -> Unit, escala: MutableFloatState, mover: MutableState<Offset>) {
    detectTapGestures(
        onDoubleTap = {
            escala.floatValue = ZoomPA.trasDobleToque(escala.floatValue)
            mover.value = Offset.Zero
            cambiaAcercada(escala.floatValue > 1.01f)
        },
    )
}
