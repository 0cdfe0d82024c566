/*
 * Defines three fixed states, whose declaration order sets each ordinal and the order compareTo
 * uses.
 */
package com.belradex.fitxo

enum class EsquiParteEstado {
    ABIERTA,
    PARCIAL,
    CERRADA
}
