/*
 * Draws one lazy-list row. invoke takes the hotel at index i, pads it 16 dp on each side and shows
 * TarjetaHotel with two callbacks: one stores the hotel's id in the shared abierta state, the
 * other passes a one-hotel list to verEnMapa.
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

class EsquiHotelesItemContent(
    private val items: List<EsquiHotelesVM.Hotel>,
    private val estacion: String,
    private val verEnMapa: (List<EsquiHotelesVM.Hotel>) -> Unit,
    private val abierta: MutableState<String?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val hotel = items[i]
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            // remember keeps the same lambdas across recompositions until hotel or verEnMapa
            // changes.
            TarjetaHotel(
                hotel,
                estacion,
                remember(hotel) { { abierta.value = hotel.id } },
                remember(verEnMapa, hotel) { { verEnMapa(listOf(hotel)) } }
            )
        }
    }
}
