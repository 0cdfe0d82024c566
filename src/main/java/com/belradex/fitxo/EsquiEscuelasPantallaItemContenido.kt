/*
 * Renders one school card with horizontal padding. Tapping the card stores that school's id as the
 * open one in shared state.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.EsquiEscuelasPantallaItemContenido(
    items: List<EsquiEscuelasVM.Escuela>,
    index: Int,
    estacion: String,
    abierta: MutableState<String?>,
    ) {
    // The index must lie within items, or the lookup throws.
    val escuela = items[index]

    Box(Modifier.padding(horizontal = 16.dp)) {
        // Remembered per school, so the click lambda stays the same across recompositions until
        // the item changes.
        val onClick: () -> Unit = remember(escuela) { { abierta.value = escuela.id } }
        TarjetaEscuela(escuela, estacion, onClick)
    }
}
