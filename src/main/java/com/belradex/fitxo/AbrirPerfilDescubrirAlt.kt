/*
 * Behaves like AbrirPerfilDescubrir: opens the profile route built from the suggestion's person
 * id.
 */
package com.belradex.fitxo

internal class AbrirPerfilDescubrirAlt(
    private val nav: Navegador,
    private val p: PersonaDescubrir
): () -> Unit {
    override fun invoke() {
        nav.abrir("/amigos/perfil/${p.persona.id}")
    }
}
