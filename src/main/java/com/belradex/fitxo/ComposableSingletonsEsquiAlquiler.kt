/*
 * Supplies a lazy-list item drawing EsquiDirectorioCargando and an empty composable that renders
 * nothing.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEsquiAlquiler {
    val cargando: @Composable LazyItemScope.() -> Unit = {
        EsquiDirectorioCargando()
    }

    val vacio: @Composable () -> Unit = {}
}
