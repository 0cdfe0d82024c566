/*
 * Renders one lazy-list row: the row index picks a chapter from items and shows it as a padded
 * card that opens that chapter on click.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class EsquiGuiaPantallaItemContent(
    private val items: List<EsquiGuiaVM.Capitulo>,
    private val vm: EsquiGuiaVM,
    private val leidos: Set<String>,
    private val abrirCapitulo: (EsquiGuiaVM.Capitulo) -> Unit
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        val cap = items[p2]
        Box(modifier = Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            // The number is the chapter's position in vm.capitulos plus one, not its row index; a
            // chapter missing from vm.capitulos gets 0.
            TarjetaCapitulo(
                cap = cap,
                numero = vm.capitulos.indexOf(cap) + 1,
                leido = cap.id in leidos,
                onClick = { abrirCapitulo(cap) }
            )
        }
    }
}
