package com.belradex.fitxo

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/** Cierra el zoom si el arrastre vertical supera 120 px; si no, lo devuelve a su sitio. */
internal suspend fun PointerInputScope.gimZoomDrag(
    cerrar: () -> Unit,
    arrastre: MutableState<Float>,
) {
    // Offsets accumulate: -80 then -50 gives -130, which closes, while exactly 120 only resets.
    // Closing does not reset arrastre.
    detectVerticalDragGestures(
        onDragEnd = {
            if (abs(arrastre.value) > 120f) cerrar()
            else arrastre.value = 0f
        },
        onVerticalDrag = { _, difY -> arrastre.value = arrastre.value + difY },
    )
}
