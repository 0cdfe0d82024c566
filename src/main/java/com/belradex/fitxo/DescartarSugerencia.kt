/*
 * Callback that dismisses a suggestion by passing only its person id to the controller.
 */
package com.belradex.fitxo

internal class DescartarSugerencia(
    private val control: AmigosControl,
    private val p: PersonaDescubrir
): () -> Unit {
    override fun invoke() {
        control.descartarSugerencia(p.persona.id)
    }
}
