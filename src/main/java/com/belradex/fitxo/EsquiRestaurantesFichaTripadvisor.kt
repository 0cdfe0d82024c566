/*
 * Asks EsquiRestaurantesLogica for one restaurant's Tripadvisor data and writes the result into
 * the given Compose state, replacing its earlier value.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState

internal suspend fun esquiRestaurantesFichaTripadvisor(estacion: String, id: String, tripadvisor: MutableState<EsquiRestaurantesTripadvisor?>) {
  tripadvisor.value = EsquiRestaurantesLogica.pedirTripadvisor(estacion, id)
}
