package com.belradex.fitxo

import com.google.mlkit.genai.common.GenAiException

/**
 * Contrato del motor de IA on-device de la app.
 */
interface MotorIAMovil {
    /** Estado del motor. */
    suspend fun estado(): Int
    /** Descarga el modelo on-device. */
    @Throws(GenAiException::class)
    suspend fun descargar(): Boolean

    /** Genera el texto. */
    suspend fun generar(peticion: PeticionIA, temperatura: Float, topK: Int, maxTokens: Int): String
}
