/*
 * Function object that, when invoked, opens the captured event by storing its id in the holder.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState

internal class EsquiEventosAbrirEvento8(
    private val evento: EsquiEventosVM.Evento,
    private val abierto: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        abierto.value = evento.id
    }
}
