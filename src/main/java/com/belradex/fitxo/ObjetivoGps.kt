/*
 * Goals of a GPS outing, each paired with a text key.
 */
package com.belradex.fitxo

/** Objetivo de una salida GPS. */
enum class ObjetivoGps(val clave: String) {
    LIBRE("libre"),
    INTERVALOS("intervalos"),
    DISTANCIA("distancia"),
    TIEMPO("tiempo"),
    VELOCIDAD("velocidad"),
    PLAN("plan");
    /**
     * Looks up by exact key match; a null or unknown key gives null.
     */
    companion object { fun de(c: String?): ObjetivoGps? = entries.find { it.clave == c } }
}
