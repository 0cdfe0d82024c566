/*
 * Provides a lazy-list loading item showing EsquiDirectorioCargando and an empty composable, each
 * created once.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEsquiEscuelas {
    val cargando: @Composable LazyItemScope.() -> Unit = {
        EsquiDirectorioCargando()
    }

    val vacio: @Composable () -> Unit = {}
}
