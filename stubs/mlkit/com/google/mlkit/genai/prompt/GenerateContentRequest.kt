// Stand-in for Google's ML Kit GenAI library (no registry serves it), for running FitXO under Robolectric.
package com.google.mlkit.genai.prompt

class SystemInstruction(val text: String)

class TextPart(val text: String)

class GenerateContentRequest private constructor(val sistema: SystemInstruction?, val texto: TextPart) {
    class Builder(private val sistema: SystemInstruction?, private val texto: TextPart) {
        constructor(texto: TextPart) : this(null, texto)

        /**
         * These setters drop their values here, whereas ML Kit uses them to shape generation.
         */
        fun setTemperature(temperature: Float) = this
        fun setTopK(topK: Int) = this
        fun setCandidateCount(candidateCount: Int) = this
        fun setMaxOutputTokens(maxOutputTokens: Int) = this
        fun build() = GenerateContentRequest(sistema, texto)
    }
}

class Candidate(val text: String?)

class GenerateContentResponse(val candidates: List<Candidate>)

class CountTokensResponse(val totalTokens: Int)
