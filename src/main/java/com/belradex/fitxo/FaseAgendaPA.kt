package com.belradex.fitxo

/** Estados posibles de la ficha de agenda. */
enum class FaseAgendaPA {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering changes both.
     */
    COMPROBANDO,
    EXPLICAR,
    CARGANDO,
    LISTA,
    SIN_PERMISO,
    FALLO
}
