/*
 * Holds a restaurant's name, address, data and Tripadvisor result so they can be passed as
 * ColumnScope content; invoking it forwards them with the scope to esquiRestaurantesFichaColumna.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

class EsquiRestaurantesLambda33(
    val nombre: String?,
    val direccion: String?,
    val navegador: Navegador,
    val datos: JsonObject,
    val tripadvisor: EsquiRestaurantesTripadvisor,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = esquiRestaurantesFichaColumna(nombre,direccion,navegador,datos,tripadvisor,scope)
}
