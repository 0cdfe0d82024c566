package com.belradex.fitxo

/** Sección de eventos con su título. */
data class EsquiEventosSeccion(
    val id: String,
    val titulo: String,
    val eventos: List<EsquiEventosVM.Evento>,
)
