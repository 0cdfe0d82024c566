/*
 * Pinch-zooms and pans an image through two shared states.
 */
package com.belradex.fitxo

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.imagenAmpliadaEGestos(
    escala: MutableState<Float>,
    desp: MutableState<Offset>
) {
    // Rotation and centroid are ignored; scale 4 pinched by 1.5 gives 6, which is clamped to 5.
    detectTransformGestures { _, pan, zoom, _ ->
        escala.value = (escala.value * zoom).coerceIn(1f, 5f)

        // At scale 1 the offset snaps to zero, so panning only builds up while zoomed in.
        desp.value = if (escala.value == 1f) Offset.Zero else desp.value + pan
    }
}
