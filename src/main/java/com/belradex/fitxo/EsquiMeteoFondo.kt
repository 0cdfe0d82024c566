package com.belradex.fitxo

/** El fondo del día, cada uno con su degradado de arriba a abajo. */
enum class EsquiMeteoFondo(val arriba: String, val abajo: String) {
    /**
     * Each pair is #RRGGBB: top colour first, bottom colour second.
     */
    DESPEJADO("#2F86E6", "#6FB7FF"),
    NUBES("#7D8B99", "#A9B4BF"),
    NIEVE("#5F7FA3", "#9DB5CF"),
    LLUVIA("#3B4A5E", "#7D8DA3"),
    NOCHE("#0B1630", "#2A3B5E"),
}
