package com.belradex.fitxo

/** Mira el reloj cada 15 s, sin fin. */
internal suspend fun vigilarReloj(contexto: android.content.Context) {
    // Checks at once, then every 15 s, and stops only when cancelled.
    while (true) { RelojArranque.mirar(contexto); kotlinx.coroutines.delay(15_000) }
}
