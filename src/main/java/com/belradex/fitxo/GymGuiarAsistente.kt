package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class GymGuiarAsistente(
    private val id: String,
    private val asistente: MutableState<Pair<String, Int>?>,
) {
    /**
     * delay suspends this coroutine for 450 ms without blocking its thread.
     */
    suspend fun run() {
        // Opens the assistant at its first step after a short pause
        delay(450)
        asistente.value = id to 0
    }
}
