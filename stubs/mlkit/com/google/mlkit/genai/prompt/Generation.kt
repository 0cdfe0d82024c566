// Stand-in for Google's ML Kit GenAI library (no registry serves it), for running FitXO under Robolectric.
package com.google.mlkit.genai.prompt

object Generation {
    fun getClient(): GenerativeModel = GenerativeModel()
}
