/*
 * Holds three reusable button labels, each a Text built from trE with a Spanish and an English
 * string and colored Tinta.turquesa, so callers share one lambda instance per label.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsEntrenarFitness {
    val textoQuitarFiltros: @Composable RowScope.() -> Unit = {
        Text(
            text = trE("Quitar filtros", "Clear filters"),
            color = Tinta.turquesa,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Unlike the other two labels, no font weight is set here, so it keeps the Text default.
     */
    val textoReintentar: @Composable RowScope.() -> Unit = {
        Text(
            text = trE("Reintentar", "Try again"),
            color = Tinta.turquesa
        )
    }

    val textoRestablecer: @Composable RowScope.() -> Unit = {
        Text(
            text = trE("Restablecer", "Reset"),
            color = Tinta.turquesa,
            fontWeight = FontWeight.SemiBold
        )
    }
}
