/*
 * Callback that forwards the whole suggestion to control.anadirSugerida when invoked.
 */
package com.belradex.fitxo

internal class AnadirSugerida(
    private val control: AmigosControl,
    private val p: PersonaDescubrir
): () -> Unit {
    override fun invoke() {
        control.anadirSugerida(p)
    }
}
