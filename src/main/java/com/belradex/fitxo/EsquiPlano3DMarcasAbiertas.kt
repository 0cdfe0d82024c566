package com.belradex.fitxo

import java.util.concurrent.ConcurrentHashMap

/**
 * Registro en memoria de conjuntos de marcas, cada uno identificado por una clave corta
 * que luego se resuelve con [de].
 */
internal object EsquiPlano3DMarcasAbiertas {
    data class Conjunto(
        val marcas: List<EsquiPlano3DMarca>,
        val encuadre: List<Double>?,
        val enfoque: Boolean,
    )

    private val guardadas = ConcurrentHashMap<String, Conjunto>()
    /**
     * Only changed inside the synchronized guardar; de reads the map without locking.
     */
    private var contadorClaves = 0

    @Synchronized
    fun guardar(x: Conjunto): String {
        val k = "m${++contadorClaves}"
        guardadas[k] = x
        if (guardadas.size > 20) {  // se conservan como mucho 20; se descarta la clave más antigua
            // Keys are compared as numbers, so "m10" counts as newer than "m9".
            val mas = guardadas.keys.minByOrNull { it.drop(1).toIntOrNull() ?: 0 }
            if (mas != null) guardadas.remove(mas)
        }
        return k
    }

    fun de(k: String?): Conjunto? = k?.let { guardadas[it] }
}
