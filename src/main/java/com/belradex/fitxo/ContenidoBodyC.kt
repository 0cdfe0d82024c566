/*
 * Renders one lazy-list row by passing items[index] straight to Seccion, with no position lookup;
 * each entry must be a JsonObject.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

class ContenidoBodyC(
    private val items: List<*>,
    private val nav: Navegador,
    private val recargar: () -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val obj = items[index] as JsonObject

        Seccion(obj, nav, recargar)
    }
}
