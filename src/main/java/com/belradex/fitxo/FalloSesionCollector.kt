package com.belradex.fitxo

import kotlinx.coroutines.flow.FlowCollector

// recibe un fallo de la sesión; guarda su texto y recarga para refrescar el estado
class FalloSesionCollector(private val id: String, private val st: EstadoSesion) :
    FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (sid, texto) = value
        // unlike the other collectors, this reloads even while the session is busy.
        if (sid == id) { st.fallo = texto; cargar(id, st) }
    }
}
