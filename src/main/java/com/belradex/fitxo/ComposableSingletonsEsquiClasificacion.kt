/*
 * Holds one check-mark icon lambda; contentDescription is null, so accessibility services treat
 * the icon as decorative and announce nothing for it.
 */
package com.belradex.fitxo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEsquiClasificacion {
    val iconoCheck: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null
        )
    }
}
