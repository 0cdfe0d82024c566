package com.belradex.fitxo

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

// recibe la sesión actualizada y la aplica si es la de esta pantalla
class AplicarSesionCollector(private val id: String, private val st: EstadoSesion) :
    FlowCollector<Pair<String, JsonObject>> {
    override suspend fun emit(value: Pair<String, JsonObject>) {
        val (sid, ses) = value
        // updates for other sessions, while busy, or with an empty object are ignored.
        if (sid == id && !st.ocupado && ses.isNotEmpty()) st.aplicar(ses)
    }
}
