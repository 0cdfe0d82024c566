/*
 * Holds composable lambdas that are each created once and reused instead of being rebuilt on every
 * recomposition. They cover a lazy list item that calls EsquiDirectorioCargando, a text label, an
 * empty slot and two RowScope labels.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ObjectPropertyName", "PrivatePropertyName", "UnusedPrivateMember")
internal object `ComposableSingletons$EsquiEventosKt` {
    internal val `lambda$_184016343`: @Composable LazyItemScope.() -> Unit = {
        EsquiDirectorioCargando()
    }

    internal val `lambda$_1930748490`: @Composable () -> Unit = {
        Text("Google Calendar")
    }

    /**
     * Emits nothing, for a slot that needs a composable but should stay blank.
     */
    internal val `lambda$_1697407597`: @Composable () -> Unit = {
    }

    internal val `lambda$1630837446`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    /**
     * Has the same content as the lambda above but is kept as a separate instance.
     */
    internal val `lambda$340116529`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
