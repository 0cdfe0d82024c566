/*
 * Builds a create-food request from the form state, posts it, and passes the returned alimento
 * object to creado. ocupado stays true for the whole call and is reset in finally. A server error
 * string or a thrown exception's message goes to fallo.
 */
package com.belradex.fitxo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

suspend fun crearAlimentoGuardar(
    creado: (JsonObject) -> Unit,
    ocupado: MutableState<Boolean>,
    v: SnapshotStateList<String>,
    nombre: MutableState<String>,
    marca: MutableState<String>,
    liquido: MutableState<Boolean>,
    fallo: MutableState<String?>
) {
    // Parses a numeric field, accepting a comma as decimal separator
    fun n(t: String): Double? = t.replace(",", ".").toDoubleOrNull()

    ocupado.value = true
    try {
        val o = buildJsonObject {
            put("accion", JsonPrimitive("crearAlimento"))
            put("nombre", JsonPrimitive(nombre.value))
            put("marca", JsonPrimitive(marca.value))
            // v needs six entries: 0 to 3 fill these keys, 4 is fibre and 5 is the portion;
            // unparsable text becomes null.
            listOf("kcal", "proteina", "hidratos", "grasa").forEachIndexed { i, k ->
                put(k, n(v[i])?.let { JsonPrimitive(it) } ?: JsonNull)
            }
            put("fibra", if (v[4].isBlank()) JsonNull else n(v[4])?.let { JsonPrimitive(it) } ?: JsonNull)
            // An empty or unparsable portion is sent as 0.0 instead of null.
            put("porcion", JsonPrimitive(n(v[5]) ?: 0.0))
            put("liquido", JsonPrimitive(liquido.value))
        }
        val r = Red.post("api/movil/anadir", o)
        val e = s(r, "error")
        if (e != null) { fallo.value = e }
        else r.o("alimento")?.let(creado)
    } catch (e: Exception) {
        fallo.value = e.message
    } finally {
        ocupado.value = false
    }
}
