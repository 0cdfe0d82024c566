package com.belradex.fitxo

import kotlinx.serialization.json.JsonObject

/**
 * Click handler for one history entry. e is fixed when the handler is created.
 */
class AbrirEntradaHistorial(private val nav: Navegador, private val e: JsonObject) : () -> Unit {
    // Opens the entry's own route, or its session page when it has none
    override fun invoke() = nav.abrir(s(e, "ruta") ?: ("/entrenar/sesion/" + s(e, "id")))
}
