package com.belradex.fitxo

import kotlinx.coroutines.launch

/**
 * Registra en el servidor a qué destino y desde qué origen se ha compartido algo.
 * Los fallos de red se ignoran.
 */
object CompartidoA {
    fun apuntar(destino: String, origen: String) {
        // Fire-and-forget: the caller never waits, and any failure is swallowed.
        ambitoApp.launch { runCatching {
            Red.postCrudo("api/movil/compartido", Red.obj("destino" to destino, "origen" to origen))
        } }
    }
}
