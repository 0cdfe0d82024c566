/*
 * Wraps the add-suggestion action and passes it, unrun, to conNormas as a callback.
 */
package com.belradex.fitxo

internal class AnadirConNormas(
    private val conNormas: (() -> Unit) -> Unit,
    private val control: AmigosControl,
    private val p: PersonaDescubrir
): () -> Unit {
    override fun invoke() {
        conNormas(AnadirSugerida(control, p))
    }
}
