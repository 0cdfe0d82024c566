/*
 * Pairs an alert kind with its voice text.
 */
package com.belradex.fitxo

data class AvisoObjetivo(val tipo: Tipo, val voz: String) {
    enum class Tipo { MITAD, CUMPLIDO, KM_BIEN, KM_MAL, MAS_RAPIDO, ULTIMO, UN_MINUTO }
}
