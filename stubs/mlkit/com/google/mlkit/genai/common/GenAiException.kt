// Stand-in for Google's ML Kit GenAI library (no registry serves it), for running FitXO under Robolectric.
package com.google.mlkit.genai.common

class GenAiException(message: String?, val errorCode: Int) : Exception(message)
