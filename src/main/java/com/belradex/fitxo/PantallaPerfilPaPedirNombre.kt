/*
 * Puts e and a PeticionNombrePA built from e.id, guardarTipo, guardarSugerido and en into
 * pidiendoNombre, replacing any earlier pair.
 */
package com.belradex.fitxo

internal class PantallaPerfilPaPedirNombre(
    val e: com.belradex.fitxo.EntradaMuro,
    val en: Boolean,
    val pidiendoNombre: androidx.compose.runtime.MutableState<kotlin.Pair<com.belradex.fitxo.EntradaMuro, com.belradex.fitxo.PeticionNombrePA>?>,
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        pidiendoNombre.value = e to PeticionNombrePA.Companion.de(e.id, e.guardarTipo, e.guardarSugerido, en)
    }
}
