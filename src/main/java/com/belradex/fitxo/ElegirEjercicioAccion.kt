package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

// Swaps the exercise `cambiar` for the chosen one, or adds the chosen one with 3 sets when nothing is being replaced.
internal class ElegirEjercicioAccion(
    internal val mandar: (Map<String, Any?>) -> Unit,
    internal val cambiar: String?,
    internal val ejercicio: JsonObject
) : () -> Unit {
    /**
     * The two payloads carry the chosen id under different keys, "a" when swapping and
     * "exerciseId" when adding, so a receiver must read the key that matches "accion".
     */
    override fun invoke() {
        (mandar)(
                if (cambiar != null)
                    mapOf(
                        "accion" to "cambiar",
                        "de" to cambiar,
                        "a" to ejercicio.s("id")
                    )
                else
                    mapOf(
                        "accion" to "anadirEjercicio",
                        "exerciseId" to ejercicio.s("id"),
                        "sets" to 3
                    )
            )
    }
}
