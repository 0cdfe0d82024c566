/*
 * Holds a map layer name and three overlay flags as Compose state, so composables that read them
 * recompose when they change.
 */
package com.belradex.fitxo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object CapasGps {
    var capa by mutableStateOf("estandar")
    var caminos by mutableStateOf(false)
    var carriles by mutableStateOf(false)
    var tresD by mutableStateOf(false)
}
