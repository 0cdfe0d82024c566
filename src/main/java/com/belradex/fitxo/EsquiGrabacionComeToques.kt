package com.belradex.fitxo

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Consume todos los eventos de puntero en la pasada inicial, sin terminar nunca. */
internal suspend fun AwaitPointerEventScope.esquiGrabacionComeToques() {
    // Never returns; it stops only when its coroutine is cancelled. Initial pass consumes events
    // before children see them.
    while (true) {
        awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
    }
}
