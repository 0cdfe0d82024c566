/*
 * Holds one choice field with its JSON action, option pairs, chosen value and optional ok text.
 */
package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

data class RutinasFE(
    val accion: JsonObject,
    val campo: String,
    val opciones: List<Pair<String, String>>,
    val elegida: String,              // valor seleccionado
    val ok: String?,
)
