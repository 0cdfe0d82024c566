/*
 * Holds everything the restaurant list needs so it can be passed where a LazyListScope builder is
 * expected. Invoking it forwards every captured value, plus the scope, to esquiRestaurantesLista.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

// Contenido del LazyColumn de la pantalla de restaurantes.
class EsquiRestaurantesLambda15(
    val vm: EsquiRestaurantesVM,
    val onClick: (EsquiRestaurantesVM.Restaurante) -> Unit,
    val restaurantes: List<EsquiRestaurantesVM.Restaurante>,
    val lista: EsquiDirectorioEstadoLista,
    val navegador: Navegador,
    val filtrados: List<EsquiRestaurantesVM.Restaurante>,
    val abierta: MutableState<String?>,
    val estacion: String,
    val verEnMapa: (restaurantes: List<EsquiRestaurantesVM.Restaurante>, plazas: Boolean?) -> Unit,
    val seleccion: MutableState<String?>,
    val id: String,
    val mapa: MutableState<String?>
) : (LazyListScope) -> Unit {
    /**
     * The lists are fixed when the instance is built, so new data needs a new instance; the
     * MutableState fields are passed as holders, so changes to them still show.
     */
    override fun invoke(scope: LazyListScope) = esquiRestaurantesLista(vm,onClick,restaurantes,lista,navegador,filtrados,abierta,estacion,verEnMapa,seleccion,id,mapa,scope)
}
