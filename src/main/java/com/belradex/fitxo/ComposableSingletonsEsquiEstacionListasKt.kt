/*
 * Holds one shared composable lambda for a ColumnScope slot that emits nothing, created once and
 * reused by callers.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Suppress("ObjectPropertyName", "PrivatePropertyName", "UnusedPrivateMember")
internal object `ComposableSingletons$EsquiEstacionListasKt` {
    internal val `lambda$573684160`: @Composable ColumnScope.() -> Unit = {
    }
}
