package com.belradex.fitxo

/** Elemento elegido desde el plano: una pista o un remonte. */
sealed class EsquiEstacionElegido {
    /**
     * Pista and Remonte with the same id still compare unequal.
     */
    abstract val id: String
    data class Pista(override val id: String) : EsquiEstacionElegido()
    data class Remonte(override val id: String) : EsquiEstacionElegido()
}
