/*
 * Draws one row of the restaurant list: the restaurant at index i, shown as a card with horizontal
 * padding. Tapping the card stores that restaurant's id in the shared abierta state, and the map
 * action calls verEnMapa with a list holding only this restaurant.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class EsquiRestaurantesItemsFila(
    private val items: List<EsquiRestaurantesVM.Restaurante>,
    private val estacion: String,
    private val verEnMapa: (restaurantes: List<EsquiRestaurantesVM.Restaurante>, plazas: Boolean?) -> Unit,
    private val abierta: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val restaurante = items[i]
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            // The third argument opens this restaurant by id; the fourth shows it alone on the
            // map, passing null for plazas.
            TarjetaRestaurante(
                restaurante,
                estacion,
                { abierta.value = restaurante.id },
                { verEnMapa(listOf(restaurante), null) }
            )
        }
    }
}
