/*
 * Groups reusable slot contents: two empty Box-scoped lambdas, camera and gallery icons, and an OK
 * label for a button-style Row slot.
 */
package com.belradex.fitxo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEsquiDirectorio {
    /**
     * Both Box lambdas draw nothing, so passing either one fills a slot with no visible content.
     */
    val cajaVacia: @Composable BoxScope.() -> Unit = {}

    val cajaVaciaAlternativa: @Composable BoxScope.() -> Unit = {}

    /**
     * A null contentDescription marks the icon as decorative for accessibility services.
     */
    val iconoCamara: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PhotoCamera,
            contentDescription = null
        )
    }

    val iconoGaleria: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PhotoLibrary,
            contentDescription = null
        )
    }

    val textoOk: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
}
