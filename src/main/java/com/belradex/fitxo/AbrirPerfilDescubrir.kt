/*
 * Callback that opens the profile route built from the wrapped suggestion's person id.
 */
package com.belradex.fitxo

internal class AbrirPerfilDescubrir(
    private val nav: Navegador,
    private val p: PersonaDescubrir
): () -> Unit {
    override fun invoke() {
        nav.abrir("/amigos/perfil/${p.persona.id}")
    }
}
