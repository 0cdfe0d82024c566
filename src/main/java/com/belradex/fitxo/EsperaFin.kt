package com.belradex.fitxo

/**
 * La sesión del plan acabó en `finS` (a la hora `fechaMs`): la grabación espera en pausa.
 * Si no se sigue, se guarda sola a los 3 minutos.
 */
class EsperaFin(val finS: Int, val fechaMs: Long, var sigue: Boolean = false) {
    fun tocaGuardar(ahoraMs: Long): Boolean = !sigue && ahoraMs - fechaMs >= 180_000
}
