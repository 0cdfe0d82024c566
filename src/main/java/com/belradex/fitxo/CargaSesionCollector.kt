package com.belradex.fitxo

import kotlinx.coroutines.flow.FlowCollector

// recarga la sesión con cada aviso recibido, si no está ocupada
class CargaSesionCollector(private val id: String, private val st: EstadoSesion) :
    FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // the Long is ignored; signals arriving while busy are dropped, not queued.
        if (!st.ocupado) cargar(id, st)
    }
}
