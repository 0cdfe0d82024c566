package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/** Acción con su campo, su valor y el mensaje de ok (null = sin ok). */
data class NotasFE(val accion: JsonObject, val campo: String, val valor: String, val ok: String?)
