/*
 * Renders one lazy-list row by mapping the row index through items to a section object and drawing
 * it with Seccion.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

class ContenidoBodyA(
    private val items: List<*>,
    private val secciones: List<*>,
    private val nav: Navegador,
    private val recargar: () -> Unit
) {
    // items holds positions into secciones
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // For example, with items = [2, 0], index 0 draws secciones[2]; an entry that is not a
        // Number fails this cast.
        val intValue = (items[index] as Number).toInt()

        Seccion(secciones[intValue] as JsonObject, nav, recargar)
    }
}
