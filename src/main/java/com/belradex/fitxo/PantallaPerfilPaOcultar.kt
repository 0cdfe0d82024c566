/*
 * Raises the ocultar flag on every call, and nothing here lowers it.
 */
package com.belradex.fitxo

internal class PantallaPerfilPaOcultar(
    val ocultar: androidx.compose.runtime.MutableState<kotlin.Boolean>,
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        ocultar.value = true
    }
}
