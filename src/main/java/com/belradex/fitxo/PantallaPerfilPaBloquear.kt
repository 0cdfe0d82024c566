/*
 * Raises the bloqueo flag when invoked and never clears it.
 */
package com.belradex.fitxo

internal class PantallaPerfilPaBloquear(
    val bloqueo: androidx.compose.runtime.MutableState<kotlin.Boolean>,
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        bloqueo.value = true
    }
}
