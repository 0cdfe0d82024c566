/*
 * Keeps one shared lazy list item lambda that calls EsquiDirectorioCargando, created once and
 * reused across recompositions.
 */
package com.belradex.fitxo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("ObjectPropertyName", "PrivatePropertyName", "UnusedPrivateMember")
internal object `ComposableSingletons$EsquiHotelesKt` {
    internal val `lambda$1578855593`: @Composable LazyItemScope.() -> Unit = {
        EsquiDirectorioCargando()
    }
}
