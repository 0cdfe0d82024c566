/*
 * Binds a list of items, a flag, a JSON object, a callback and a snapshot state map so
 * gymSesionListaContenido can be called as a (Composer, changed) function.
 */
package com.belradex.fitxo

import androidx.compose.runtime.Composer
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.JsonObject

class GymSesionListaContenido(
    val items: List<Any?>,
    val flag: Boolean,
    val json: JsonObject,
    val onDone: Function1<*, *>,
    val state: SnapshotStateMap<Any?, Any?>
) : (Composer?, Int) -> Any? {
    override fun invoke(composer: Composer?, changed: Int): Any? =
        gymSesionListaContenido(items, flag, json, onDone, state, composer, changed)
}
