/*
 * Models one timed segment with a start and an optional end, measured in clock time, seconds and
 * metres, and converts it to and from a string-keyed map. An open segment has null ends.
 */
package com.belradex.fitxo

import kotlin.math.max

/** Tramo de una sesión cronometrada. */
data class TramoDeporte(
    val tipo: String,
    val inicioMs: Long,
    val finMs: Long? = null,
    val desdeS: Double,
    val hastaS: Double? = null,
    val desdeM: Double,
    val hastaM: Double? = null,
    /** índice del primer punto de la ruta que cubre este tramo */
    val desdePunto: Int = 0,
) {
    /**
     * An open segment measures up to the given current value. For example, desdeS 10 with hastaS
     * null and t 25 gives 15, while without t the result is 0. The result is never negative.
     */
    fun segundos(t: Double? = null) = max(0.0, (hastaS ?: t ?: desdeS) - desdeS)
    fun metros(d: Double? = null) = max(0.0, (hastaM ?: d ?: desdeM) - desdeM)

    fun aMapa(): Map<String, Any?> = mapOf(
        "tipo" to tipo, "inicioMs" to inicioMs, "finMs" to finMs,
        "desdeS" to desdeS, "hastaS" to hastaS, "desdeM" to desdeM,
        "hastaM" to hastaM, "desdePunto" to desdePunto,
    )

    companion object {
        // A missing or mistyped tipo or inicioMs yields null. Other absent or non-numeric fields
        // fall back to null, 0.0 or 0.
        fun deMapa(m: Map<*, *>): TramoDeporte? = (m["tipo"] as? String)?.let { tipo ->
            TramoDeporte(
                tipo = tipo,
                inicioMs = (m["inicioMs"] as? Number)?.toLong() ?: return null,
                finMs = (m["finMs"] as? Number)?.toLong(),
                desdeS = (m["desdeS"] as? Number)?.toDouble() ?: 0.0,
                hastaS = (m["hastaS"] as? Number)?.toDouble(),
                desdeM = (m["desdeM"] as? Number)?.toDouble() ?: 0.0,
                hastaM = (m["hastaM"] as? Number)?.toDouble(),
                desdePunto = (m["desdePunto"] as? Number)?.toInt() ?: 0,
            )
        }
    }
}
