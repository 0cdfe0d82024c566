/*
 * Adapts GeminiNanoPuente to the MotorIAMovil contract, passing every call straight through to it.
 */
package com.belradex.fitxo

import com.google.mlkit.genai.common.GenAiException

/** Motor on-device basado en Gemini Nano. */
object MotorGeminiNano : MotorIAMovil {
    override suspend fun estado() = GeminiNanoPuente.estado()
    @Throws(GenAiException::class)
    override suspend fun descargar(): Boolean = GeminiNanoPuente.descargar()
    /**
     * The bridge receives the request's system and user parts separately, while the sampling
     * settings pass through unchanged.
     */
    override suspend fun generar(peticion: PeticionIA, temperatura: Float, topK: Int, maxTokens: Int) =
        GeminiNanoPuente.generar(peticion.sistema, peticion.usuario, temperatura, topK, maxTokens)
}
