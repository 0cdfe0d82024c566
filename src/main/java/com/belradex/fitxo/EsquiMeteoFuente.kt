/*
 * Gives each forecast source its credit line, which is passed through EsquiEstacionTextos.t.
 */
package com.belradex.fitxo

/**
 * De dónde viene el pronóstico.
 */
enum class EsquiMeteoFuente {
    APPLE,
    SERVIDOR;

    /**
     * A getter with no backing field, so the text is rebuilt on every read.
     */
    val texto: String
        get() = EsquiEstacionTextos.t(
            when (this) {
                APPLE -> "Fuentes: Apple Tiempo y AEMET"
                SERVIDOR -> "Fuentes: previsi\u00f3n FitXO y AEMET"
            }
        )
}
