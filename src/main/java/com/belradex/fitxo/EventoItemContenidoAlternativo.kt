/*
 * Renders one event row of a lazy list and passes the Box body through the named content
 * parameter. It reads the event at the given index, pads it 16 dp horizontally, and gives
 * FilaEvento a callback that writes that event into abierto.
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
private fun LazyItemScope.EventoItemContenidoAlternativo(
    indice: Int,
    eventos: List<EsquiEventosVM.Evento>,
    estacion: String,
    abierto: MutableState<EsquiEventosVM.Evento?>,
) {
    // An indice outside eventos throws IndexOutOfBoundsException, so it must be a valid position
    // in the list.
    val evento = eventos[indice]
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier.padding(horizontal = 16.dp),
        content = {
            FilaEvento(
                evento,
                estacion,
                {
                    // The shared state holds a single event, so each call overwrites whatever was
                    // stored before.
                    abierto.value = evento
                }
            )
        }
    )
}
