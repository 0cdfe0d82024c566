package com.belradex.fitxo

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.GenerativeModel
import com.google.mlkit.genai.prompt.SystemInstruction
import com.google.mlkit.genai.prompt.TextPart
import kotlinx.coroutines.flow.first

/**
 * Puente a Gemini Nano a través del SDK de ML Kit GenAI. Propaga los fallos
 * del motor (véase [codigo]) en lugar de ocultarlos.
 */
object GeminiNanoPuente {

    // Códigos de FeatureStatus del SDK: 0 no disponible, 1 descargable,
    // 2 descargando, 3 disponible.
    const val NO_DISPONIBLE = 0
    const val DESCARGABLE = 1
    const val DESCARGANDO = 2
    const val DISPONIBLE = 3

    // Salida mínima reservada aunque la entrada ocupe casi toda la ventana.
    const val MINIMO_SALIDA = 256

    private var modelo: GenerativeModel? = null

    // Si el motor admite instrucción de sistema; se consulta una vez y se
    // recuerda.
    @Volatile
    private var conSistema: Boolean? = null

    @Synchronized
    private fun modelo(): GenerativeModel {
        // Synchronized so that only one client is created.
        return modelo ?: Generation.getClient().also { modelo = it }
    }

    /** Estado actual del modelo. */
    suspend fun estado(): Int = modelo().checkStatus()

    /** Descarga el modelo; lanza la excepción del SDK si la descarga falla. */
    suspend fun descargar(): Boolean {
        // Progress events are skipped; this suspends until success or failure.
        val final = modelo().download().first {
            it is DownloadStatus.DownloadCompleted || it is DownloadStatus.DownloadFailed
        }
        // The SDK exception is rethrown so that codigo can read its errorCode.
        if (final is DownloadStatus.DownloadFailed) throw final.e
        return true
    }

    // Si el dispositivo dice que no (o falla al responder), sistema y usuario
    // van juntos en una sola parte de texto.
    private suspend fun admiteSistema(m: GenerativeModel): Boolean {
        // The first answer is kept for the life of the object, including a false caused by a
        // failed query.
        conSistema?.let { return it }
        val esta = runCatching { m.isSystemPromptAvailable() }.getOrDefault(false)
        conSistema = esta
        return esta
    }

    /**
     * La salida pedida (maxTokens) se ciñe a lo que cabe en la ventana de
     * contexto (tokenLimit) menos la entrada medida con countTokens. Si la
     * medida falla, se usa maxTokens tal cual.
     */
    suspend fun generar(
        sistema: String,
        usuario: String,
        temperatura: Float,
        topK: Int,
        maxTokens: Int,
    ): String {
        val m = modelo()
        // A blank system prompt always takes the merged single-part path.
        val conInstruccion = admiteSistema(m) && sistema.isNotBlank()
        // Any failure in getTokenLimit or countTokens falls back to the full maxTokens.
        val salida = runCatching {
            val ventana = m.getTokenLimit()
            val entrada = m.countTokens(
                generarPeticion(conInstruccion, sistema, usuario,
                    temperatura, topK, maxTokens),
            ).totalTokens
            Topes.salida(maxTokens, ventana, entrada)
        }.getOrDefault(maxTokens)
        // Returns an empty string when there is no candidate or no text.
        return m.generateContent(
            generarPeticion(conInstruccion, sistema, usuario,
                temperatura, topK, salida),
        ).candidates.firstOrNull()?.text.orEmpty()
    }

    private fun generarPeticion(
        conInstruccion: Boolean,
        sistema: String,
        usuario: String,
        temperatura: Float,
        topK: Int,
        maxSalida: Int,
    ): GenerateContentRequest {
        val base = if (conInstruccion)
            GenerateContentRequest.Builder(
                SystemInstruction(sistema.trim()),
                TextPart(usuario.trim()),
            )
        else
            GenerateContentRequest.Builder(
                TextPart(PeticionIA(sistema, usuario).unida()),
            )
        return base.apply {
            setTemperature(temperatura)
            setTopK(topK)
            // Only the first candidate is ever read.
            setCandidateCount(1)
            setMaxOutputTokens(maxSalida)
        }.build()
    }

    /** Código de un [GenAiException], o `-1` si es otro error. */
    fun codigo(e: Throwable): Int = (e as? GenAiException)?.errorCode ?: -1

    /** Matemática de los topes de salida. */
    object Topes {
        /**
         * A limit of zero or less means the window is unknown, so the request stands. The result
         * never exceeds pedido, and it never falls below MINIMO_SALIDA unless pedido does.
         * Example: pedido 1024, limite 4096, usado 3900 gives 196 left, raised to 256.
         */
        fun salida(pedido: Int, limite: Int, usado: Int): Int =
            if (limite <= 0) pedido
            else minOf(pedido, maxOf(MINIMO_SALIDA, limite - usado))
    }
}
