package com.belradex.fitxo

/** Los tres filtros de la guía. */
enum class EsquiGuiaFiltro(val titulo: String) {
    TODOS("Todos"),
    POR_LEER("Por leer"),
    LEIDOS("Leídos"),
}
