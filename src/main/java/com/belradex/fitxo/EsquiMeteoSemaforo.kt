/*
 * Each constant carries a hex colour string and a gravedad from 0 for VERDE to 3 for ROJO, rising
 * in declaration order.
 */
package com.belradex.fitxo

enum class EsquiMeteoSemaforo(val hex: String, val gravedad: Int) {
    VERDE("#16A34A", 0),
    AZUL("#2563EB", 1),
    AMARILLO("#D97706", 2),
    ROJO("#DC2626", 3);
}
