/*
 * Follows one gesture from first down until all pointers lift, writing the shared scale, offset
 * and drag-down state on every event. The zoom branch passes scale and offset through ZoomPA
 * limits, and its zoomed test uses a 1.01 margin. On release, a gesture that dragged down either
 * closes the view or springs back, as ZoomPA.cierraAlArrastrar decides from the distance in dp.
 */
package com.belradex.fitxo

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.Density
import kotlin.math.abs

// Pinch or zoomed-in pan moves the image; a vertical one-finger drag at normal scale may close the view.
internal suspend fun AwaitPointerEventScope.seguirGesto(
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
    // With requireUnconsumed set to false, the gesture still starts even if the down was already
    // consumed.
    awaitFirstDown(requireUnconsumed = false)
    var bajado = false
    do {
        val evento = awaitPointerEvent()
        val dedos = evento.changes.count { it.pressed }
        val giro = evento.calculateZoom()
        val arrastre = evento.calculatePan()

        // A scale of 1.01 or below counts as unzoomed, so tiny rounding leftovers never lock the
        // page in pan mode.
        if (dedos >= 2 || escala.floatValue > 1.01f) {
            escala.floatValue = ZoomPA.escala(escala.floatValue * giro)
            mover.value = if (escala.floatValue <= 1.01f) Offset.Zero
                          else ZoomPA.desplazamiento(mover.value + arrastre, escala.floatValue, contenido, marco)
            cambiaAcercada(escala.floatValue > 1.01f)
            evento.changes.forEach { if (it.positionChanged()) it.consume() }
        } else if (dedos == 1 && (bajado || (abs(arrastre.y) > abs(arrastre.x) * 1.5f && abs(arrastre.y) > 1f))) {
            // This flag stays set for the rest of the gesture. A later pan of (8, 10) stays here,
            // though it could not start a drag, since 10 < 8 × 1.5.
            bajado = true
            bajar.floatValue += arrastre.y
            cambiaBajar(bajar.floatValue)
            evento.changes.forEach { it.consume() }
        }
    } while (evento.changes.any { it.pressed })
    // Below the threshold, the drag resets to 0 and cambiaBajar is told.
    if (bajado) {
        if (ZoomPA.cierraAlArrastrar(with(densidad) { bajar.floatValue.toDp().value })) cerrar()
        else { bajar.floatValue = 0f; cambiaBajar(0f) }
    }
}
