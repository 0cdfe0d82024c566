package com.belradex.fitxo

/** Cuentametros de la cinta: suma una base fija y lo leído en el tramo actual, que solo crece.
 *  El tramo llega como lectura en metros o como pasos por zancada. */
class PodometroCinta(base: Double = 0.0) {
    /** Metros de los tramos ya cerrados, más los iniciales. */
    var base = base.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
        /**
         * A non-finite or negative base starts at 0.
         */
        private set
    /** Mayor lectura del tramo actual, en metros. */
    var tramo = 0.0
        private set

    /** Total en metros. */
    val total: Double
        get() = base + tramo

    /** Convierte pasos acumulados en metros con la zancada, contando desde los pasos de la primera
     *  llamada del tramo. */
    private var pasosAlEmpezar: Double? = null
    fun pasos(acumulados: Double, zancada: Double): Double {
        // Steps from before the first call are not counted. If the first call has 1200 steps and a
        // later one 1300 at a 0.7 m stride, that is 70 m.
        val ref = pasosAlEmpezar ?: acumulados.also { pasosAlEmpezar = it }
        return lectura((acumulados - ref).coerceAtLeast(0.0) * zancada)
    }

    /** Nueva lectura del tramo en metros: solo cuenta si es finita y mayor que la anterior.
     *  Devuelve el total. */
    fun lectura(m: Double): Double {
        // Lower readings are ignored, so the total never goes down.
        if (m.isFinite() && m > tramo) tramo = m
        return total
    }

    /** Cierra el tramo: lo andado pasa a la base y los pasos vuelven a contar desde cero. */
    fun cerrar() {
        base += tramo
        tramo = 0.0
        // The next segment takes its step reference from its own first call.
        pasosAlEmpezar = null
    }
}
