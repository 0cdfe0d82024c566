/*
 * Packs the arguments for esquiHotelesContent into a function object over ColumnScope, Composer
 * and the changed flags, which each invoke forwards along with the captured values.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import kotlinx.serialization.json.JsonObject

class EsquiHotelesColumnContent(
    private val estacion: String,
    private val id: String,
    private val navegador: Navegador,
    private val json: JsonObject?,
    private val tripadvisor: EsquiRestaurantesTripadvisor?
) : (ColumnScope, Composer, Int) -> Unit {

    override fun invoke(padding: ColumnScope, composer: Composer, changed: Int) {
        // json and tripadvisor may be null and are passed on unchanged.
        esquiHotelesContent(estacion, id, navegador, json, tripadvisor, padding, composer, changed)
    }
}
