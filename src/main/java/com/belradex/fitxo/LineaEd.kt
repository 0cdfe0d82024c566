/*
 * Holds one editable line built from a JSON object: nombre and gramos are Compose state, so edits
 * recompose whatever reads them, while the other fields are read once.
 */
package com.belradex.fitxo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonObject

class LineaEd(val o: JsonObject) {
    val foodId = s(o, "foodId") ?: ""
    var nombre: String by mutableStateOf(s(o, "nombre") ?: "")
    var gramos: Int by mutableStateOf(i(o, "gramos") ?: 0)
    val confianza = d(o, "confianza") ?: 0.0
    fun por100(k: String) = d(o, k)
}
