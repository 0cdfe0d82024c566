package com.belradex.fitxo

// envía una acción a la sesión añadiéndole su id
suspend fun enviarCampos(campos: Map<String, Any?>, id: String) {
    // copied, so the caller's map is unchanged; sessionId overrides any existing key.
    val c = campos.toMutableMap(); c["sessionId"] = id
    runCatching { Red.post("api/movil/sesion", Red.obj(*c.map { (k, v) -> k to ColaGymLogica.aJson(v) }.toTypedArray())) }
}
