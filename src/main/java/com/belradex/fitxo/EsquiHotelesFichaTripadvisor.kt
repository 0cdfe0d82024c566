package com.belradex.fitxo

import androidx.compose.runtime.MutableState

// Pide el Tripadvisor del establecimiento y lo guarda en el estado.
internal suspend fun cargarFichaTripadvisor(
    estacion: String,
    id: String,
    tripadvisor: MutableState<EsquiRestaurantesTripadvisor?>
) {
    // The Tripadvisor request takes the site id derived from id, not id itself.
    val sitio = EsquiHotelesLogica.idSitio(id)
    tripadvisor.value = EsquiRestaurantesLogica.pedirTripadvisor(estacion, sitio)
}
