/*
 * Passes the seven state holders to pedir in the order received and moves the string s to pedir's
 * final argument.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonObject

suspend fun pedirFiltrado(s: String, entrenos: SnapshotStateList<JsonObject>, filtro: MutableState<String?>, cargando: MutableState<Boolean>, deportes: MutableState<List<JsonObject>>, siguiente: MutableState<String?>, fallo: MutableState<String?>, cargado: MutableState<Boolean>) {
    // s is this function's first parameter but pedir's last argument.
    pedir(entrenos, filtro, cargando, deportes, siguiente, fallo, cargado, s)
}
