/*
 * Keeps two labels as object fields, so each lambda is built once and every caller reuses the same
 * instance; the RowScope receiver matches a Material3 button's content slot.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsEntrenarHistorial {
    val textoReintentar: @Composable RowScope.() -> Unit = {
        Text(
            text = trE("Reintentar", "Try again"),
            color = Tinta.turquesa
        )
    }

    val textoVerTodos: @Composable RowScope.() -> Unit = {
        Text(
            text = trE("Ver todos", "Show all"),
            color = Tinta.turquesa,
            fontWeight = FontWeight.SemiBold
        )
    }
}
