/*
 * Renders one event row of a lazy list. It picks the event at the given index, wraps FilaEvento in
 * a box with 16 dp of horizontal padding, and hands it a callback that stores that event in the
 * shared abierto state.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.EventoItemContenido(
    indice: Int,
    eventos: List<EsquiEventosVM.Evento>,
    estacion: String,
    abierto: MutableState<EsquiEventosVM.Evento?>
) {
    // Throws IndexOutOfBoundsException if indice is outside eventos, so the caller must pass a
    // valid index.
    val evento = eventos[indice]
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier.padding(horizontal = 16.dp)
    ) {
        FilaEvento(
            evento,
            estacion,
            {
                // Replaces any event already held in abierto, so only the last invoked row's event
                // is kept.
                abierto.value = evento
            }
        )
    }
}
