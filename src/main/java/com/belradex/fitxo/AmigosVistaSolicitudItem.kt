/*
 * Draws the list row at an index as a request notice, keeping one open action per navigator and
 * request pair.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.remember

internal class AmigosVistaSolicitudItem(private val items: List<SolicitudPA>, private val nav: Navegador) {
    @androidx.compose.runtime.Composable fun invoke(scope: LazyItemScope, index: Int) {
        val pa = items[index];
        AvisoSolicitudPA(pa, remember(nav, pa) { SolicitudAbrirAccion(nav, pa) });
    }
}
