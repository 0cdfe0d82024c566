/*
 * Calls pedir with the seven state holders in the order received and null as the final argument,
 * the position where pedirFiltrado passes its string.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonObject

suspend fun pedirSinFiltro(entrenos: SnapshotStateList<JsonObject>, filtro: MutableState<String?>, cargando: MutableState<Boolean>, deportes: MutableState<List<JsonObject>>, siguiente: MutableState<String?>, fallo: MutableState<String?>, cargado: MutableState<Boolean>) {
    pedir(entrenos, filtro, cargando, deportes, siguiente, fallo, cargado, null)
}
